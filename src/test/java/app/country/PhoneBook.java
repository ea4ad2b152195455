/*
 * Contacts provider for tests: each query returns one row per entry in the static ENTRIES list,
 * ignoring the URI, selection and sort order, and writes change nothing.
 */
package app.country;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The device's address book for a test: the contacts provider answering phone-number queries. */
public class PhoneBook extends ContentProvider {
    /**
     * Static and shared across the process, so a test clears it before adding its name/number
     * pairs, as ContactInviteTaskTest does.
     */
    public static final List<String[]> ENTRIES = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection falls back to the name and number columns.
        String[] cols = projection != null ? projection
                : new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        MatrixCursor c = new MatrixCursor(cols);
        for (String[] e : ENTRIES) {
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                // The number column gets the entry's number; every other requested column,
                // whatever it is, gets the name.
                row[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(cols[i]) ? e[1] : e[0];
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
