/*
 * Loads a widget's contacts off the main thread and hands the list back on it. doInBackground
 * delegates to loadContacts, which uses ContactLoader and keeps the result in a field.
 * onPostExecute then runs on the main thread and passes that field to the callback, if the
 * callback is still reachable.
 */
package tma.contactwidgetresizable2.loaders;

import android.content.ContentResolver;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tma.contactwidgetresizable2.ContactLoader;
import tma.contactwidgetresizable2.model.ContactData;

/**
 * Like any AsyncTask, an instance can be executed only once, so each load needs a new loader.
 */
public class WidgetContactsLoader extends AsyncTask<Void, Void, Void> {

    public interface ContactsCallback {
        void onContactsLoaded(ArrayList<ContactData> contacts);
    }

    /**
     * Written on the worker thread and read in onPostExecute. It stays null until loadContacts
     * has run.
     */
    private ArrayList<ContactData> contacts;
    private final WeakReference<ContactsCallback> callbackRef;
    private final ContentResolver resolver;
    private final int widgetId;

    public WidgetContactsLoader(final ContentResolver resolver, final ContactsCallback callback, final int widgetId) {
        super();
        this.resolver = resolver;
        // Held weakly, so a pending task does not keep its receiver from being collected.
        this.callbackRef = new WeakReference<ContactsCallback>(callback);
        this.widgetId = widgetId;
    }

    protected Void loadContacts(Void... args) {
        this.contacts = ContactLoader.forWidget(this.resolver, this.widgetId).load();
        return null;
    }

    protected void notifyFinished(final Void args) {
        // Skipped if the receiver was collected. A cancelled task never reaches onPostExecute, so
        // no callback fires then either.
        final ContactsCallback callback = this.callbackRef.get();
        if (callback != null) {
            // By now the list is set, possibly empty, because doInBackground always runs before
            // onPostExecute.
            callback.onContactsLoaded(this.contacts);
        }
    }

    @Override
    protected void onPostExecute(final Void args) {
        this.notifyFinished(args);
    }

    @Override
    protected Void doInBackground(Void... args) {
        return this.loadContacts(args);
    }
}
