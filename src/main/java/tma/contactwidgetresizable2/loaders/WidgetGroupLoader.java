package tma.contactwidgetresizable2.loaders;

import android.content.ContentResolver;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tma.contactwidgetresizable2.ContactLoader;
import tma.contactwidgetresizable2.model.ContactData;

public class WidgetGroupLoader extends AsyncTask<Void, Void, Void> {

    public interface GroupListCallback {
        void onGroupsLoaded(ArrayList<ContactData> groups);
    }

    /**
     * Written on the worker thread and read in onPostExecute. It stays null until loadGroups has
     * run.
     */
    private ArrayList<ContactData> groups;
    private final WeakReference<GroupListCallback> callbackRef;
    private final ContentResolver resolver;
    private final int widgetId;

    public WidgetGroupLoader(final ContentResolver resolver, final GroupListCallback callback, final int widgetId) {
        super();
        this.resolver = resolver;
        this.callbackRef = new WeakReference<GroupListCallback>(callback);
        this.widgetId = widgetId;
    }

    protected Void loadGroups(Void... args) {
        this.groups = ContactLoader.forWidget(this.resolver, this.widgetId).load();
        return null;
    }

    protected void notifyFinished(final Void args) {
        // Skipped if the receiver was collected. A cancelled task never reaches onPostExecute, so
        // no callback fires then either.
        final GroupListCallback callback = this.callbackRef.get();
        if (callback != null) {
            callback.onGroupsLoaded(this.groups);
        }
    }

    @Override
    protected void onPostExecute(final Void args) {
        this.notifyFinished(args);
    }

    @Override
    protected Void doInBackground(Void... args) {
        return this.loadGroups(args);
    }
}
