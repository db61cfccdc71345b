/*
 * Test helpers that provide what a device and home screen would. contacts() must run before any
 * loading, because it also switches AsyncTask and RxJava io work to the calling thread.
 * placeWidget registers a widget with the shadow AppWidgetManager and records its provider info.
 * The insert helpers write theme and contact rows through the app's own ContentResolver, so the
 * widget code reads them as real data. settle then drains the main looper.
 */
package tma.contactwidgetresizable2;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import devicecontacts.DeviceContactsProvider;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import tma.contactwidgetresizable2.appwidget.ContactWidgetProvider;
import tma.contactwidgetresizable2.provider.WidgetContract;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: the device's contacts, granted permissions, placed widgets, and
 * background work run to its end.
 */
public final class AppHost {

    /**
     * The initial layout of each provider type, as its appwidget-provider XML names it.
     */
    private static final int[] INITIAL_LAYOUTS = {
            R.layout.widget_layout_stack, R.layout.widget_layout_grid, R.layout.widget_layout_grid_two,
            R.layout.widget_layout_grid_three, R.layout.widget_layout_grid_four, R.layout.widget_layout_grid_five
    };

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the contacts stand-in and runs AsyncTask and RxJava work on the calling thread.
     */
    public static DeviceContactsProvider contacts() {
        // Every AsyncTask now runs inline on execute, so its result exists when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Work scheduled on Schedulers.io() instead runs inline on the trampoline scheduler.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        return Robolectric.setupContentProvider(DeviceContactsProvider.class, DeviceContactsProvider.AUTHORITY);
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void grantAll() {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
    }

    /**
     * Places a widget of the given provider type as the home screen does, running its onUpdate.
     */
    @SuppressWarnings("unchecked")
    public static int placeWidget(int providerType) {
        // providerType indexes providerClasses and INITIAL_LAYOUTS alike, 0 to 5; a value outside
        // that range throws.
        Class<? extends AppWidgetProvider> provider = ContactWidgetProvider.providerClasses[providerType];
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app()));
        int appWidgetId = manager.createWidget(provider, INITIAL_LAYOUTS[providerType]);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app(), provider);
        info.initialLayout = INITIAL_LAYOUTS[providerType];
        // What the AppWidgetManager knows of the widget, beside the view that createWidget made.
        Object widget = ((java.util.Map<?, ?>) ReflectionHelpers.getField(manager, "widgetInfos")).get(appWidgetId);
        ReflectionHelpers.setField(widget, "info", info);
        return appWidgetId;
    }

    public static Uri lookupUri(long contactId) {
        // Builds the lookup URI from the id and the lookup key DeviceContactsProvider gives that
        // contact, the same form the widget stores.
        return ContactsContract.Contacts.getLookupUri(contactId, DeviceContactsProvider.lookupKey(contactId));
    }

    /**
     * Inserts a theme row as WidgetConfigurationActivity stores a new widget's defaults.
     */
    public static void insertTheme(int appWidgetId, int provider, int res) {
        ContentValues values = new ContentValues();
        values.put("appwidget_id", appWidgetId);
        values.put("provider", provider);
        values.put("name_visibility", false);
        values.put("font_size", 14);
        values.put("quick_icon_vis", false);
        values.put("settings", true);
        values.put("settings_icon_color", false);
        values.put("res", res);
        app().getContentResolver().insert(WidgetContract.ThemeContract.themeUri, values);
    }

    /**
     * Inserts a widget's contact row and returns its row id.
     */
    public static long insertContactRow(int appWidgetId, long contactId, int quickAction, long phoneId, long order) {
        ContentValues values = new ContentValues();
        values.put("appwidget_id", appWidgetId);
        values.put("lookup_uri", lookupUri(contactId).toString());
        values.put("quick_action", quickAction);
        // Stored as text, matching ContactLoader reading this column with getString.
        values.put("phone_number", String.valueOf(phoneId));
        values.put("contacts_order", order);
        Uri row = app().getContentResolver().insert(WidgetContract.ContactsDataContract.contentUri, values);
        // The returned URI ends in the new row id, so a URI ending in /5 gives 5.
        return Long.parseLong(row.getLastPathSegment());
    }

    /**
     * Runs what is queued on the main looper until it is idle. Background work already runs on
     * the calling thread (see contacts()); a worker's looper from an earlier test may be quitting.
     */
    public static void settle() {
        // idle() runs every task due now on the paused main looper, such as posted onPostExecute
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
