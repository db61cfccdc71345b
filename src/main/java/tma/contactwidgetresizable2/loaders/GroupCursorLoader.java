/*
 * Loads the contact groups summary, keeping only groups that have an account type and name, are
 * neither auto-add nor favorites, are not deleted and have at least one member. Results are sorted
 * by account type, account name, data set and then localized title.
 */
package tma.contactwidgetresizable2.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.provider.ContactsContract;

public class GroupCursorLoader extends CursorLoader {
    private static final Uri CONTENT_URI = ContactsContract.Groups.CONTENT_SUMMARY_URI;

    /**
     * Readers of the cursor depend on this column order: account name at 0, group id at 1, title
     * at 2 and member count at 3.
     */
    private static final String[] PROJECTION = new String[]{
            ContactsContract.Groups.ACCOUNT_NAME,
            ContactsContract.Groups._ID,
            ContactsContract.Groups.TITLE,
            ContactsContract.Groups.SUMMARY_COUNT
    } ;

    private static final String SELECTION = ContactsContract.Groups.ACCOUNT_TYPE + " NOT NULL AND " +
            ContactsContract.Groups.ACCOUNT_NAME + " NOT NULL AND " +
            ContactsContract.Groups.AUTO_ADD + "=0 AND " +
            ContactsContract.Groups.FAVORITES + "=0 AND " + ContactsContract.Groups.SUMMARY_COUNT + ">0 AND " +
            ContactsContract.Groups.DELETED + "=0";

    private static final String SORT_ORDER = ContactsContract.Groups.ACCOUNT_TYPE + ", " + ContactsContract.Groups.ACCOUNT_NAME + ", " + ContactsContract.Groups.DATA_SET + ", " +
            ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC";

    public GroupCursorLoader(Context context) {
        super(context, CONTENT_URI, PROJECTION, SELECTION, null, SORT_ORDER);
    }
}
