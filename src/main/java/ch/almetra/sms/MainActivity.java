package ch.almetra.sms;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shows the newest inbox messages as text items, preceded by one summary item with the refresh
 * time and the message counts.
 */
public class MainActivity extends AppCompatActivity {

    final int PERMISSION_READ_SMS = 1;
    final int PERMISSION_READ_CONTACTS = 2;
    /**
     * These flags start true; from SDK 23 onCreate sets them from the granted permissions and a
     * permission result updates them. versionOK is cleared by an SDK below 14. refresh() reads
     * them to decide what to list.
     */
    public static boolean permissionSMS = true;
    public static boolean permissionContacts = true;
    public static boolean versionOK = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // check conditions
        if (Build.VERSION.SDK_INT < 14) {
            // compatibility
            versionOK = false;
        }
        else if (Build.VERSION.SDK_INT >= 23) {
            // Runtime-Permissions
            permissionSMS = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                    == PackageManager.PERMISSION_GRANTED;
            permissionContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED;
            if (!permissionSMS || !permissionContacts) {
                // Each permission is requested separately with its own request code, so
                // onRequestPermissionsResult can tell which permission an answer belongs to.
                // Android takes one request at a time: READ_CONTACTS follows the READ_SMS answer.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_SMS},
                        PERMISSION_READ_SMS);
            }
        }

        // prepare app
        SmsMessage.setActivity(this);

        // refresh GUI
        refresh();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // refresh
            refresh();
        } else if (id == R.id.action_help) {
            // help
            showHelpDlg();
        }

        // The superclass handler still runs after our own items are handled, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ_SMS: {
                // An empty grantResults array, as with an interrupted request, counts as denied.
                permissionSMS = grantResults.length > 0
                                   && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSION_READ_CONTACTS);
                break;
            }
            case PERMISSION_READ_CONTACTS: {
                permissionContacts = grantResults.length > 0
                                   && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
            }
        }
    }


    private void refresh() {
        Date date = new Date();
        CharSequence refreshTime = DateFormat.format("dd.MM.yyyy  HH:mm", date);

        String[] shownMessages;
        if (versionOK) {
            if (permissionSMS && permissionContacts) {
                // permissions and version OK

                // get all SMS
                List<SmsMessage> allMessages = SmsMessage.getAll();

                // sort SMS
                int numAllMessages = allMessages.size();
                // Sorting puts the most recently received message first, so the capped list keeps
                // the newest ones.
                Collections.sort(allMessages);

                // show max. 30 messages
                int numShownMessages = numAllMessages;
                // For example, 45 messages give 30 message items plus the summary item, 31 entries
                // in total.
                if (numShownMessages > 30) {
                    numShownMessages = 30;
                }
                // The extra slot at index 0 holds the statistics text, so message i is stored at
                // index i + 1.
                shownMessages = new String[numShownMessages + 1];

                // statistics
                shownMessages[0]  = getResources().getString(R.string.text_updated) + " " + refreshTime + "\n"
                        + getResources().getString(R.string.text_all) + " " + Integer.toString(numAllMessages) + "\n"
                        + getResources().getString(R.string.text_shown) + " " + Integer.toString(numShownMessages);

                // items
                for (int i = 0; i < numShownMessages; i++) {
                    shownMessages[i + 1] = allMessages.get(i).toString();
                }
            } else {
                // permission failed
                shownMessages = new String[] {getResources().getString(R.string.error_permission)};
            }
        } else {
            // version failed
            shownMessages = new String[] {getResources().getString(R.string.error_version)};
        }

        // show result
        ListView listView = findViewById(R.id.sms_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, shownMessages);
        // A new adapter replaces the previous list entirely. This runs from onCreate and from the
        // refresh menu item.
        listView.setAdapter(adapter);
    }

    private void showHelpDlg() {
        final Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.help_dlg);
        dlg.setTitle(R.string.app_name);
        dlg.setCancelable(true);
        dlg.show();
    }
}
