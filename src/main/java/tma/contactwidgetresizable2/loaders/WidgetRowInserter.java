/*
 * Runs the caller's contact query on a background thread, sorted by display name, and turns each
 * result into a widget contact row for one widget id. The rows are bulk inserted into the contacts
 * data table, then a weakly held callback is notified on the main thread. The callback fires even
 * when nothing was inserted.
 */
package tma.contactwidgetresizable2.loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.lang.ref.WeakReference;

import tma.contactwidgetresizable2.provider.WidgetContract;

/**
 * Queries contacts and bulk inserts one widget contact row per result,
 * each with an increasing contacts order.
 * */

public class WidgetRowInserter extends AsyncTask<Void, Void, Void> {

    public interface Callback {
        void onDone();
    }

    private final ContentResolver resolver;
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final WeakReference<Callback> callbackRef;
    private final int appWidgetId;
    /**
     * Order value for the first row. It is advanced in place as rows are built, so one task
     * instance yields one run of orders.
     */
    private long contactsOrder;

    public WidgetRowInserter(final Callback callback,
                             int appWidgetId,
                             final ContentResolver resolver,
                             final Uri uri,
                             final String[] projection,
                             final String selection,
                             final String[] args, final long contactsOrder) {
        super();
        this.resolver = resolver;
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = args;
        this.callbackRef = new WeakReference<>(callback);
        this.contactsOrder = contactsOrder;
        this.appWidgetId = appWidgetId;
    }

    protected Void insertRows(Void... params) {

        // The projection must put the lookup key at column 2 and the contact id at column 3,
        // because both are read by index to build each lookup URI.
        Cursor insertCursor = this.resolver.query(this.uri,
                this.projection,
                this.selection,
                this.selectionArgs,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        ContentValues[] newValues = null;

        try {
            if (insertCursor != null) {
                // The array is sized from the row count and filled in cursor order; an empty
                // result gives a zero-length array and no insert.
                newValues = new ContentValues[insertCursor.getCount()];
                int index = 0;
                while (insertCursor.moveToNext()) {
                    final ContentValues values = new ContentValues();
                    values.put("appwidget_id", this.appWidgetId);

                    String lookupUri = String.valueOf(ContactsContract.Contacts.getLookupUri(insertCursor.getLong(3), insertCursor.getString(2)));
                    values.put("lookup_uri", lookupUri);
                    values.put("quick_action", 0);
                    values.put("phone_number", "-1");
                    values.put("contacts_order", contactsOrder);
                    // Orders are spaced 1048576 apart: starting at 0, three rows get 0, 1048576
                    // and 2097152, in display-name order.
                    contactsOrder += 1048576L;

                    newValues[index] = values;
                    ++index;
                }
            }
        } finally {
            if (insertCursor != null) {
                insertCursor.close();
            }
        }

        // A null cursor leaves newValues null, so the bulk insert is skipped in that case too.
        if (newValues != null && newValues.length > 0) {
            this.resolver.bulkInsert(WidgetContract.ContactsDataContract.contentUri, newValues);
        }

        return null;
    }

    protected void notifyFinished(final Void status) {
        // If the callback has been collected, completion goes unreported.
        final Callback callback = this.callbackRef.get();

        if (callback != null) {
            callback.onDone();
        }
    }

    @Override
    protected void onPostExecute(final Void status) {
        this.notifyFinished(status);
    }

    @Override
    protected Void doInBackground(Void... args) {
        return insertRows(args);
    }
}
