/*
 * Static checks shared across the app: whether reading contacts and placing calls are granted, and
 * which of the app's provider classes a placed widget belongs to.
 */
package tma.contactwidgetresizable2;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import tma.contactwidgetresizable2.appwidget.ContactWidgetProvider;

public final class WidgetUtils {

    private WidgetUtils() {
    }

    public static boolean hasContactsPermission(Context context) {
        // True only for PERMISSION_GRANTED; a denied or never-requested permission gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCallPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The provider type (0 stack, 1 to 5 columns) of the widget as the AppWidgetManager knows it,
     * or -1 when it knows no such widget of this app.
     */
    public static int getProviderType(Context context, int appWidgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        if (info != null) {
            for (int type = 0; type < ContactWidgetProvider.providerClasses.length; type++) {
                // The index into providerClasses is the type, so that array's order defines the
                // numbering, and the first class whose name matches the provider component wins.
                if (ContactWidgetProvider.providerClasses[type].getName().equals(info.provider.getClassName())) {
                    return type;
                }
            }
        }
        return -1;
    }
}
