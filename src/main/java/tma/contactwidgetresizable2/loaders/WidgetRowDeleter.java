/*
 * For each given widget id, removes on a background thread every theme row and every contact row
 * stored for it; nothing is reported back.
 */
package tma.contactwidgetresizable2.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import tma.contactwidgetresizable2.provider.WidgetContract;

public class WidgetRowDeleter extends AsyncTask<Void, Void, Void> {

    private final ContentResolver resolver;
    private final int[] appWidgetIds;

    public WidgetRowDeleter(int[] appWidgetIds, Context context) {
        super();
        this.appWidgetIds = appWidgetIds;
        this.resolver = context.getContentResolver();
    }

    protected Void deleteWidgetRows(Void... args) {
        // One selection argument array is reused for each id, so id 17 becomes the string "17" for
        // both deletes. An empty id array deletes nothing.
        final String[] fields = new String[1];

        for (final int id : this.appWidgetIds) {
            fields[0] = String.valueOf(id);
            this.resolver.delete(WidgetContract.ThemeContract.themeUri, "appwidget_id=?", fields);
            this.resolver.delete(WidgetContract.ContactsDataContract.contentUri, "appwidget_id=?", fields);
        }

        return null;
    }

    @Override
    protected Void doInBackground(Void... args) {
        return this.deleteWidgetRows(args);
    }
}
