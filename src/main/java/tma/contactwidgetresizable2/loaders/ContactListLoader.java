/*
 * Reads every row of the widget theme table on a background thread and builds one WidgetSlot per
 * row, with its contact loaded through ContactLoader. The finished list goes to a callback on the
 * main thread. The callback is held weakly, so a running task never keeps its listener alive.
 */
package tma.contactwidgetresizable2.loaders;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tma.contactwidgetresizable2.ContactLoader;
import tma.contactwidgetresizable2.FormTypes;
import tma.contactwidgetresizable2.model.WidgetSlot;
import tma.contactwidgetresizable2.provider.WidgetContract;

/**
 * Loads one slot per theme row, with its widget id, mode and contact.
 * */

public class ContactListLoader extends AsyncTask<Void, Void, Void> {

    /**
     * Called on the main thread from onPostExecute, and it receives the task's own list rather
     * than a copy.
     */
    public interface ContactListCallback {
        void onContactsLoaded(ArrayList<WidgetSlot> contacts);
    }

    private final ContentResolver resolver;
    /**
     * Written only in doInBackground and read only in onPostExecute, after AsyncTask has moved the
     * result to the main thread.
     */
    private final ArrayList<WidgetSlot> contacts;
    private final WeakReference<ContactListCallback> callbackRef;

    public ContactListLoader(final ContentResolver resolver, final ContactListCallback callback) {
        super();
        this.contacts = new ArrayList<WidgetSlot>();
        this.resolver = resolver;
        this.callbackRef = new WeakReference<ContactListCallback>(callback);
    }

    protected Void loadContacts(Void... args) {
        // Each row also triggers its own contact query through ContactLoader, so cost grows with
        // the number of widgets. A null cursor yields an empty list.
        final Cursor cursor = resolver.query(WidgetContract.ThemeContract.themeUri,
                FormTypes.THEME_PROJECTION, null, null, null);

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    WidgetSlot slot = new WidgetSlot();
                    // Depends on FormTypes.THEME_PROJECTION keeping the widget id at column 8
                    // and the mode at column 7.
                    slot.setAppWidgetId(cursor.getInt(8));
                    slot.setMode(cursor.getInt(7));
                    slot.setContact(ContactLoader.loadContact(resolver, slot.getAppWidgetId()));
                    this.contacts.add(slot);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    protected void notifyFinished(final Void args) {
        // If the listener has been garbage collected, the loaded list is dropped without notice.
        final ContactListCallback callback = this.callbackRef.get();

        if (callback != null) {
            callback.onContactsLoaded(this.contacts);
        }
    }

    @Override
    protected void onPostExecute(final Void args) {
        this.notifyFinished(args);
    }

    @Override
    protected Void doInBackground(Void... args) {
        return loadContacts(args);
    }
}
