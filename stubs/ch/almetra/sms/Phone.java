/*
 * The start: stands in for the phone. It serves Android's SMS and contacts providers by
 * PhoneProvider, fills them from stubs/phone.txt (or the file -Dphone=FILE names), allows both
 * permissions as a user would, starts MainActivity and prints every item of its list.
 * Run: mvn -q test -Dtest=Phone
 */
package ch.almetra.sms;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    /** Serves both authorities by one new PhoneProvider. */
    static void install() {
        PhoneProvider provider = Robolectric.setupContentProvider(PhoneProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
    }

    /** Adds one record: sms, sender, received ms, sent ms, text; or contact, number, name. */
    static void add(String record) {
        String[] field = record.split("\t");
        ContentValues values = new ContentValues();
        Uri uri;
        if (field[0].equals("sms")) {
            uri = Uri.parse("content://sms/inbox");
            values.put("address", field[1]);
            values.put("date", Long.parseLong(field[2]));
            values.put("date_sent", Long.parseLong(field[3]));
            values.put("body", field[4]);
        } else {
            uri = PhoneLookup.CONTENT_FILTER_URI;
            values.put("number", field[1]);
            values.put(PhoneLookup.DISPLAY_NAME, field[2]);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /** Allows both permissions, as the user does in Android's dialog. */
    static void allow() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void start() throws Exception {
        install();
        for (String record : Files.readAllLines(Paths.get(System.getProperty("phone", "stubs/phone.txt")))) {
            add(record);
        }
        allow();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.sms_list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i) + "\n");
        }
    }
}
