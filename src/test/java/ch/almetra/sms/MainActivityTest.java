/*
 * Robolectric tests that run MainActivity against an in-memory SMS inbox and contacts table, which
 * Phone fills. Each test adds records through Phone, grants or withholds permissions, starts the
 * activity and reads its list items as strings. The first item is a summary of the update time and
 * the counts of all and shown messages, and the messages follow newest first. Menu actions are
 * fired through the toolbar menu. Permission requests are answered through Robolectric's shadow of
 * the activity.
 */
package ch.almetra.sms;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // These static flags are set before every test so that a value another test changed, such
        // as versionOK = false, does not carry over.
        MainActivity.permissionSMS = true;
        MainActivity.permissionContacts = true;
        MainActivity.versionOK = true;
        // Registers a new provider for every test, so the inbox and contacts start empty.
        Phone.install();
    }

    private static MainActivity start() {
        // setup() drives the activity through its lifecycle until it is visible, so the list is
        // already built when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void sms(String sender, long received, String text) {
        // Builds a tab-separated record in Phone.add's field order, with the sent time set 5 s
        // before the received time; for example, received 1765962000000 gives sent 1765961995000.
        Phone.add("sms\t" + sender + "\t" + received + "\t" + (received - 5000) + "\t" + text);
    }

    private static String[] items(Activity activity) {
        ListView list = activity.findViewById(R.id.sms_list);
        String[] items = new String[list.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) list.getItemAtPosition(i);
        }
        return items;
    }

    /** Selects a menu item from the toolbar's menu, as a user's tap does. */
    private static void select(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Checks the summary's three parts: a first line that starts with the updated label and a
     * space, a middle line with the all label and the total, and a last line with the shown label
     * and the shown count.
     */
    private static void assertSummary(Activity activity, String summary, int all, int shown) {
        assertTrue(summary, summary.startsWith(activity.getString(R.string.text_updated) + " "));
        assertTrue(summary, summary.contains("\n" + activity.getString(R.string.text_all) + " " + all + "\n"));
        assertTrue(summary, summary.endsWith("\n" + activity.getString(R.string.text_shown) + " " + shown));
    }

    @Test
    public void startListsNewestFirstWithContactNames() {
        Phone.add("contact\t+41791234567\tAnna Muster");
        // The received times are inserted out of order: "newest" is 8 h after "first" and "second"
        // is 1 h after it, so the expected list order is newest, second, first.
        sms("+41791234567", 1765962000000L, "first");
        sms("+41449998877", 1765990800000L, "newest");
        sms("+41791234567", 1765965600000L, "second");
        Phone.allow();
        MainActivity activity = start();

        String[] items = items(activity);
        assertEquals(4, items.length);
        assertSummary(activity, items[0], 3, 3);
        // A sender with no contact row is shown with the name "-".
        assertTrue(items[1], items[1].contains("\n\nSender: +41449998877\nName: -\n\nnewest"));
        assertTrue(items[2], items[2].contains("\n\nSender: +41791234567\nName: Anna Muster\n\nsecond"));
        assertTrue(items[3], items[3].endsWith("Name: Anna Muster\n\nfirst"));
        assertTrue(items[1], items[1].contains("  " + activity.getString(R.string.text_received) + "\n"));
    }

    @Test
    public void moreThanThirtyMessagesShowTheNewestThirty() {
        for (int i = 0; i < 45; i++) {
            // These 45 messages are one minute apart, so message 44 is the newest. The newest
            // thirty run from 44 down to 15, which is why the last of the 31 items is message 15.
            sms("+41449998877", 1765962000000L + i * 60000L, "message " + i);
        }
        Phone.allow();
        MainActivity activity = start();

        String[] items = items(activity);
        assertEquals(31, items.length);
        assertSummary(activity, items[0], 45, 30);
        assertTrue(items[1], items[1].endsWith("message 44"));
        assertTrue(items[30], items[30].endsWith("message 15"));
    }

    @Test
    public void emptyInboxListsTheSummaryAlone() {
        Phone.allow();
        MainActivity activity = start();

        String[] items = items(activity);
        assertEquals(1, items.length);
        assertSummary(activity, items[0], 0, 0);
    }

    @Test
    public void refreshShowsANewMessage() {
        sms("+41449998877", 1765962000000L, "old");
        Phone.allow();
        MainActivity activity = start();
        // This message is inserted after start, so it shows only once the refresh action reads the
        // inbox again.
        sms("+41449998877", 1765965600000L, "new");
        select(activity, R.id.action_refresh);

        String[] items = items(activity);
        assertEquals(3, items.length);
        assertSummary(activity, items[0], 2, 2);
        assertTrue(items[1], items[1].endsWith("new"));
    }

    @Test
    public void helpShowsTheDialog() {
        Phone.allow();
        MainActivity activity = start();
        select(activity, R.id.action_help);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(R.string.text_help),
                ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    /** Answers the pending permission request as the user does in Android's dialog. */
    private static void answer(MainActivity activity, String permission, int requestCode, int result) {
        // Checks that the last request asked for this one permission with this request code, then
        // delivers the grant or denial as the permission dialog's result.
        ShadowActivity shadow = shadowOf(activity);
        assertArrayEquals(new String[]{permission}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(requestCode, shadow.getLastRequestedPermission().requestCode);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void permissionsAreAskedOneAfterTheOtherAndADenialListsTheError() {
        // No permission is granted here, so the first list holds only the permission error. SMS is
        // asked first and contacts second, and denying contacts keeps the error after a refresh.
        sms("+41449998877", 1765962000000L, "hello");
        MainActivity activity = start();
        assertArrayEquals(new String[]{activity.getString(R.string.error_permission)}, items(activity));
        answer(activity, Manifest.permission.READ_SMS, activity.PERMISSION_READ_SMS, PackageManager.PERMISSION_GRANTED);
        answer(activity, Manifest.permission.READ_CONTACTS, activity.PERMISSION_READ_CONTACTS, PackageManager.PERMISSION_DENIED);
        select(activity, R.id.action_refresh);
        assertArrayEquals(new String[]{activity.getString(R.string.error_permission)}, items(activity));

        activity = start();
        answer(activity, Manifest.permission.READ_SMS, activity.PERMISSION_READ_SMS, PackageManager.PERMISSION_GRANTED);
        answer(activity, Manifest.permission.READ_CONTACTS, activity.PERMISSION_READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        select(activity, R.id.action_refresh);
        // Both permissions are granted, so the list holds the summary and the "hello" message.
        assertEquals(2, items(activity).length);

        // With contacts already granted, only READ_SMS should still be requested, and the last
        // answer checks exactly that.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity = start();
        assertArrayEquals(new String[]{activity.getString(R.string.error_permission)}, items(activity));
        answer(activity, Manifest.permission.READ_SMS, activity.PERMISSION_READ_SMS, PackageManager.PERMISSION_GRANTED);
    }

    @Test
    public void oldAndroidListsTheVersionError() {
        Phone.allow();
        MainActivity activity = start();
        // The flag is cleared after start, so the version error appears only when the refresh
        // action runs.
        MainActivity.versionOK = false;
        select(activity, R.id.action_refresh);

        assertArrayEquals(new String[]{activity.getString(R.string.error_version)}, items(activity));
    }
}
