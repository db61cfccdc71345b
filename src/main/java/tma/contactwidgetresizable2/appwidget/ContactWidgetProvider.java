/*
 * Base home-screen widget provider, with six layouts and six subclasses that share the same
 * provider index. updateWidget binds a widget's grid to WidgetService and sets a click template
 * that broadcasts CONTACT_CLICK to the matching subclass. onReceive handles the Samsung resize
 * broadcast itself and forwards every other broadcast to WidgetClickService before the normal
 * dispatch runs. Resizes store a new per-tile resolution in the theme row and request a data
 * refresh when it changes, and deleted widget ids go to WidgetRowDeleter.
 */
package tma.contactwidgetresizable2.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;

import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.loaders.WidgetRowDeleter;
import tma.contactwidgetresizable2.provider.WidgetContract;

public class ContactWidgetProvider extends AppWidgetProvider {

    /**
     * Indexed by the provider number in step with providerClasses; a value outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] layouts = {
            R.layout.widget_layout_stack,
            R.layout.widget_layout_grid,
            R.layout.widget_layout_grid_two,
            R.layout.widget_layout_grid_three,
            R.layout.widget_layout_grid_four,
            R.layout.widget_layout_grid_five
    };

    public static final Class[] providerClasses = {
            WidgetProviderStack.class,
            WidgetProvider.class,
            WidgetProviderTwo.class,
            WidgetProviderThree.class,
            WidgetProviderFour.class,
            WidgetProviderFive.class
    };

    public static void updateWidget(Context context, int appWidgetId, AppWidgetManager appWidgetManager, int provider) {
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                layouts[provider]);
        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so putting the intent's own URI in its data keeps each
        // widget id's adapter intent distinct.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.widget_grid, serviceIntent);
        rv.setEmptyView(R.id.widget_grid, R.id.empty_grid);

        Intent clickIntent = new Intent(context, providerClasses[provider]);
        clickIntent.setAction("tma.contactwidgetresizable2.CONTACT_CLICK");
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // Request code 0 with FLAG_UPDATE_CURRENT means later calls for the same subclass update
        // this one template instead of adding another.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setPendingIntentTemplate(R.id.widget_grid, pending);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
        // This makes the system call the factory's onDataSetChanged for this widget.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_grid);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.sec.android.widgetapp.APPWIDGET_RESIZE".equals(action)) {
            //Samsung launchers report resizes with their own broadcast
            handleResize(context, intent);
        } else {
            // Every other broadcast, clicks included, is forwarded with its action and extras. The
            // receivers are not exported, so only the system and the app's own tile taps get here.
            // super.onReceive still runs so update and delete callbacks fire.
            Intent serviceIntent = new Intent(context, WidgetClickService.class);
            serviceIntent.putExtras(intent);
            serviceIntent.setAction(action);
            context.startService(serviceIntent);
        }
        super.onReceive(context, intent);
    }

    private void handleResize(Context context, Intent intent) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // An invalid id or a span of 0 is treated as missing, and the resize is ignored.
        int appWidgetId = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        int width = intent.getIntExtra("widgetspanx", 0);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && width > 0) {
            Bundle newOptions = new Bundle();
            // The span is converted at 74 dp per cell, so a span of 4 gives 296.
            newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width * 74);
            onAppWidgetOptionsChanged(context, manager, appWidgetId, newOptions);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // WidgetRowDeleter receives every deleted id in a single batch.
        WidgetRowDeleter rowDeleter = new WidgetRowDeleter(appWidgetIds, context);
        rowDeleter.execute();
    }

    /**
     * Converts the dp width to pixels, splits it across columns and caps each tile at 720; for
     * example, 296 dp at density 2.0 is 592 px, or 148 across 4 columns. columns must be non-zero.
     */
    void resizeWidget(Context context, Bundle newOptions, int appWidgetId, AppWidgetManager appWidgetManager, int columns) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        int widgetWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        widgetWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                widgetWidth,
                metrics);
        if (widgetWidth > 0) {
            int maxRes = widgetWidth / columns;
            if (maxRes > 720) {
                maxRes = 720;
            }

            String[] projection = {"res"};
            String[] args = {String.valueOf(appWidgetId)};
            ContentResolver resolver = context.getContentResolver();
            Cursor theme = resolver.query(
                    WidgetContract.ThemeContract.themeUri,
                    projection,
                    "appwidget_id=?",
                    args,
                    null);
            // With no theme row, oldRes stays 0, so any positive width leads to an update.
            int oldRes = 0;
            if (theme != null) {
                try {
                    if (theme.moveToFirst()) {
                        oldRes = theme.getInt(0);
                    }
                } finally {
                    theme.close();
                }
            }
            if (oldRes != maxRes) {
                ContentValues cv = new ContentValues();
                cv.put("res", maxRes);
                resolver.update(
                        WidgetContract.ThemeContract.themeUri,
                        cv,
                        "appwidget_id=?",
                        args);
                // Only a changed resolution triggers the refresh, which rebuilds the photo cache
                // and the default avatar at the new size.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_grid);
            }
        }
    }

}
