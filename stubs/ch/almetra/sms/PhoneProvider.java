/*
 * Stand-in for Android's SMS provider (authority "sms", content://sms/inbox) and contacts provider
 * (ContactsContract.PhoneLookup), which Robolectric lacks: an in-memory SQLite database with an
 * inbox table and a contacts table. query answers the inbox, or a phone lookup by the URI's last
 * path segment; insert adds a row to the table of the URI's authority.
 */
package ch.almetra.sms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class PhoneProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, person TEXT, body TEXT,"
                + " read INTEGER DEFAULT 0, date INTEGER, date_sent INTEGER)");
        db.execSQL("CREATE TABLE contacts (number TEXT, " + PhoneLookup.DISPLAY_NAME + " TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        return "sms".equals(uri.getAuthority()) ? "sms" : "contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (table(uri).equals("sms")) {
            return db.query("sms", projection, null, null, null, null, null);
        }
        return db.query("contacts", projection, "number = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
