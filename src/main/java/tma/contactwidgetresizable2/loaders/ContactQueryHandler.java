/*
 * Wraps AsyncQueryHandler so that query results reach a weakly held callback, which then owns the
 * cursor.
 */
package tma.contactwidgetresizable2.loaders;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import java.lang.ref.WeakReference;

public class ContactQueryHandler extends AsyncQueryHandler {

    public interface QueryCallback {
        void onQueryResult(Cursor cursor);
    }

    /**
     * With the one-argument constructor this holds null, so every result cursor is closed here.
     */
    private WeakReference<QueryCallback> callbackRef;

    public ContactQueryHandler(final ContentResolver resolver, final QueryCallback callback) {
        super(resolver);
        this.callbackRef = new WeakReference<QueryCallback>(callback);
    }

    public ContactQueryHandler(final ContentResolver resolver) {
        this(resolver, null);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // The callback must close the cursor it receives. When there is no callback, the cursor is
        // closed here so it does not leak.
        final QueryCallback callback = this.callbackRef.get();
        if (callback != null) {
            callback.onQueryResult(cursor);

        } else if (cursor != null) {
            cursor.close();
        }
    }
}
