/*
 * A widget provider variant that forwards each update and each resize to the shared
 * ContactWidgetProvider logic, passing the constant 5 as the last argument of both updateWidget
 * and resizeWidget.
 */
package tma.contactwidgetresizable2.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

public class WidgetProviderFive extends ContactWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // super.onUpdate runs first, then each id in the batch is updated on its own; an empty id
        // array updates nothing.
        for (int appWidgetId : appWidgetIds) {
            this.updateWidget(context, appWidgetId, appWidgetManager, 5);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        this.resizeWidget(context, newOptions, appWidgetId, appWidgetManager, 5);
    }
}
