/*
 * Reads the device's SMS inbox through the content provider into SmsMessage objects and turns each
 * one into display text with its dates, sender number, contact name and body. A static Activity
 * set by setActivity supplies the ContentResolver and string resources, and getAll, toString and
 * getContactName all dereference it, so setActivity must be called first. compareTo orders
 * messages by received time, newest first, so sorting the list from getAll puts the latest message
 * at index 0.
 */
package ch.almetra.sms;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsMessage implements Comparable<SmsMessage> {
    private static Activity activity;

    private String id;
    private String address;     // sender
    private String person;      // contact
    private String body;        // message
    private String readState;
    private Long receivedTime;
    private Long sentTime;

    public static void setActivity(Activity activity) {
        SmsMessage.activity = activity;
    }

    //region ------------------------------------------------------------------
    //
    //     getters and setters
    //
    //-------------------------------------------------------------------------

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getReadState() {
        return readState;
    }

    public void setReadState(String readState) {
        this.readState = readState;
    }

    public Long getReceivedTime() {
        return receivedTime;
    }

    /**
     * Parses the provider's text value as epoch milliseconds; a null or non-numeric string throws
     * NumberFormatException.
     */
    public void setReceivedTime(String time) {
        this.receivedTime = Long.parseLong(time);
    }

    public Long getSentTime() {
        return sentTime;
    }

    public void setSentTime(String time) {
        this.sentTime = Long.parseLong(time);
    }

    //endregion ------------------------------------------------------------------

    //region ------------------------------------------------------------------
    //
    //     methods
    //
    //-------------------------------------------------------------------------

    @Override
    public int compareTo(SmsMessage smsMessage) {
        int cmp = 0;
        // Both Long values are unboxed here, so a message whose received time was never set
        // throws. The sign is flipped on return to sort descending: this at 2000 and the other at
        // 1000 gives cmp 1, returned as -1, so this one sorts first; equal times return 0.
        if (receivedTime < smsMessage.getReceivedTime()) {
            cmp = -1;
        } else if (receivedTime > smsMessage.getReceivedTime()) {
            cmp = 1;
        }
        return -cmp;
    }

    @Override
    public String toString() {
        // Both times use the same day-month-year pattern as the refresh stamp shown above the
        // list.
        Date recDate = new Date(this.receivedTime);
        CharSequence recTime = DateFormat.format("dd.MM.yyyy  HH:mm", recDate);
        Date sentDate = new Date(this.sentTime);
        CharSequence sentTime = DateFormat.format("dd.MM.yyyy  HH:mm", sentDate);

        String text = recTime + "  " + activity.getResources().getString(R.string.text_received) + "\n";
        text = text + sentTime + "  " + activity.getResources().getString(R.string.text_sent) + "\n\n";
        text = text + "Sender: " + address + "\n";
        // Each call queries the contacts provider again, and an unmatched number shows as "-".
        String senderName = getContactName(address);
        text = text + "Name: " + senderName + "\n\n";
        text = text + body;
        return text;
    }


    //endregion ------------------------------------------------------------------

    //region ------------------------------------------------------------------
    //
    //     static methods
    //
    //-------------------------------------------------------------------------

    public static List<SmsMessage> getAll(){
        List<SmsMessage> smsMessages = new ArrayList<SmsMessage>();

        SmsMessage smsMessage;
        Uri inbox = Uri.parse("content://sms/inbox");
        ContentResolver cr = activity.getContentResolver();

        // Null projection, selection and sort order fetch every column of every inbox row in the
        // provider's default order; the later sort decides display order.
        Cursor cursor = cr.query(inbox, null, null, null, null);
        if (cursor == null) {
            // no provider, nothing to list
            return smsMessages;
        }
        int numSms = cursor.getCount();
        if(numSms == 0){
            // no SMS found, nothing to do
        } else {
            // Rows are walked by count: moveToFirst, then one moveToNext after each row is read.
            cursor.moveToFirst();
            for (int i = 0; i < numSms; i++) {
                // get data from database
                smsMessage = new SmsMessage();
                smsMessage.setId(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                smsMessage.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
                smsMessage.setPerson(cursor.getString(cursor.getColumnIndexOrThrow("person")));
                smsMessage.setBody(cursor.getString(cursor.getColumnIndexOrThrow("body")));
                // Unlike the other columns, "read" uses getColumnIndex, which returns -1 rather
                // than throwing when the column is absent.
                smsMessage.setReadState(cursor.getString(cursor.getColumnIndex("read")));
                smsMessage.setReceivedTime(cursor.getString(cursor.getColumnIndexOrThrow("date")));
                // Both time columns go through Long.parseLong, so a row with a null or non-numeric
                // date throws out of getAll.
                smsMessage.setSentTime(cursor.getString(cursor.getColumnIndexOrThrow("date_sent")));

                smsMessages.add(smsMessage);

                cursor.moveToNext();
            }
        }
        cursor.close();

        return smsMessages;
    }

    public static String getContactName(String phoneNumber) {
        String contactName = "-";

        ContentResolver cr = activity.getContentResolver();
        // The number is URL-encoded before being appended to the filter URI, and the projection
        // asks only for the display name.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);

        if (cursor != null) {
            // Only the first matching contact's name is used; with no match the name stays "-".
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return contactName;
    }

    //endregion ------------------------------------------------------------------
}
