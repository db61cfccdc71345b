/*
 * Exercises the widget's content provider through the app's ContentResolver, covering theme rows
 * under the themes URI, contact rows under the contacts-data URI, and single-row URIs built from a
 * row id. Observers registered by listen add every URI they hear to a shared list, so each test
 * can check which writes notify and which stay silent. Other tests build a version-1 database by
 * hand to check that the upgrade keeps its rows and fills the new columns. The last group places a
 * widget next to an old preferences file and lets a widget-service refresh move that file into the
 * provider.
 */
package tma.contactwidgetresizable2.provider;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tma.contactwidgetresizable2.AppHost;
import tma.contactwidgetresizable2.appwidget.WidgetService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ContactsWidgetProviderTest {
    private final ContentResolver resolver = AppHost.app().getContentResolver();
    private final Uri themes = WidgetContract.ThemeContract.themeUri;
    private final Uri rows = WidgetContract.ContactsDataContract.contentUri;
    /**
     * Filled by the observers from listen in the order notifications arrive; tests index into it,
     * so extra or missing notifications shift the positions they check.
     */
    private final List<Uri> heard = new ArrayList<>();
    private String widget;

    private void listen(Uri uri) {
        // The true flag also delivers changes reported on URIs beneath the given one, so an update
        // through a single-row URI under rows is still recorded.
        resolver.registerContentObserver(uri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                heard.add(changed);
            }
        });
    }

    /**
     * The lookup URI embeds the order so rows are distinguishable; quick action 0 and phone number
     * "-1" are the same for every row this builds.
     */
    private static ContentValues row(int appWidgetId, int order) {
        ContentValues values = new ContentValues();
        values.put("appwidget_id", appWidgetId);
        values.put("lookup_uri", "content://com.android.contacts/contacts/lookup/key" + order + "/" + order);
        values.put("quick_action", 0);
        values.put("phone_number", "-1");
        values.put("contacts_order", order);
        return values;
    }

    /**
     * Joins one column of every matching row with commas, sorted by _id so insertion order sets
     * the sequence; no match gives "". For example, two theme rows with res 270 and 240 give
     * "270,240".
     */
    private String column(Uri uri, String column, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, selection, args, "_id")) {
            StringBuilder values = new StringBuilder();
            while (cursor.moveToNext()) {
                values.append(values.length() > 0 ? "," : "").append(cursor.getString(0));
            }
            return values.toString();
        }
    }

    @Test
    public void roundTripThroughTheUrisAsTheAppCallsThem() {
        listen(themes);
        listen(rows);
        // Only the themes URI is notified; res 270 is read back for widget 7 on the next line.
        AppHost.insertTheme(7, 2, 270);
        assertEquals(List.of(themes), heard);
        assertEquals("270", column(themes, "res", "appwidget_id=?", "7"));
        // One bulk insert of three rows returns 3 but adds a single notification on the rows URI,
        // so heard now holds exactly two entries.
        assertEquals(3, resolver.bulkInsert(rows, new ContentValues[]{row(7, 0), row(7, 1048576), row(8, 0)}));
        assertEquals(List.of(themes, rows), heard);

        // Widget 7's row with order 0 is the first inserted; its _id builds the single-row URI
        // used below.
        String firstId = column(rows, "_id", "appwidget_id=? AND contacts_order=0", "7");
        ContentValues moved = new ContentValues();
        moved.put("contacts_order", 2097152);
        Uri rowUri = WidgetContract.ContactsDataContract.buildContactUri(Long.parseLong(firstId));
        assertEquals(1, resolver.update(rowUri, moved, null, null));
        // An update through a row URI notifies with that row URI itself, not with the directory
        // URI.
        assertEquals(rowUri, heard.get(2));
        assertEquals("2097152", column(rowUri, "contacts_order", null));
        // Single-row URIs report the item MIME type.
        assertEquals("vnd.android.cursor.item/tma.contactwidgetresizable2.provider/contacts_data", resolver.getType(rowUri));

        // A selection on the directory URI removes both of widget 7's rows and notifies with the
        // directory URI; widget 8's row stays, as the check below shows.
        assertEquals(2, resolver.delete(rows, "appwidget_id=?", new String[]{"7"}));
        assertEquals(rows, heard.get(3));
        assertEquals(1, resolver.delete(themes, "appwidget_id=?", new String[]{"7"}));
        assertEquals("8", column(rows, "appwidget_id", null));
        // The empty string means no theme rows are left at all.
        assertEquals("", column(themes, "appwidget_id", null));
    }

    @Test
    public void versionOneDatabaseKeepsItsRowsAndGainsTheDefaults() {
        Context context = AppHost.app();
        File path = context.getDatabasePath("contacts_widget.db");
        path.getParentFile().mkdirs();
        // Writes the version-1 schema and one row per table at the same file ContactsDbHelper
        // opens, so the helper finds an existing database rather than creating one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, appwidget_id INTEGER NOT NULL,"
                + " provider INTEGER NOT NULL, res INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE contacts_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup_uri TEXT NOT NULL,"
                + " appwidget_id INTEGER NOT NULL, quick_action INTEGER NOT NULL, phone_number TEXT NOT NULL,"
                + " contacts_order INTEGER NOT NULL)");
        old.execSQL("INSERT INTO settings (appwidget_id, provider, res) VALUES (5, 3, 240)");
        old.execSQL("INSERT INTO contacts_data (lookup_uri, appwidget_id, quick_action, phone_number, contacts_order)"
                + " VALUES ('content://com.android.contacts/contacts/lookup/k/1', 5, 2, '9', 0)");
        // Marking the file as version 1 makes the helper run its upgrade path when it opens the
        // file.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new ContactsDbHelper(context).getReadableDatabase();
        try (Cursor theme = db.rawQuery("SELECT appwidget_id, provider, res, name_visibility, font_size,"
                + " quick_icon_vis, settings, settings_icon_color FROM settings", null)) {
            assertTrue(theme.moveToFirst());
            // The first three values (5, 3, 240) are the old row's own; the other five are the
            // defaults the upgrade gives the new columns, in SELECT order.
            int[] expected = {5, 3, 240, 0, 14, 0, 1, 0};
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i], theme.getInt(i));
            }
        }
        try (Cursor data = db.rawQuery("SELECT quick_action, phone_number FROM contacts_data", null)) {
            assertTrue(data.moveToFirst());
            // The contact row keeps quick action 2 and phone number "9" through the upgrade.
            assertEquals("2/9", data.getInt(0) + "/" + data.getString(1));
        }
    }

    /** Places a widget with an old preferences file and refreshes its tiles, which migrates and deletes it. */
    private RemoteViewsService.RemoteViewsFactory migrate(String data) {
        AppHost.contacts();
        AppHost.grantAll();
        int id = AppHost.placeWidget(2);
        widget = String.valueOf(id);
        Context context = AppHost.app();
        // commit writes synchronously, so the file exists on disk before the check that follows.
        context.getSharedPreferences(String.valueOf(id), Context.MODE_PRIVATE).edit()
                .putInt("version", 9)
                .putInt("res", 250)
                .putString("data", data)
                .commit();
        File file = new File(context.getFilesDir().getParent() + "/shared_prefs/" + id + ".xml");
        assertTrue(file.exists());

        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The refresh performs the migration; the file must be gone afterwards, and the factory is
        // returned so callers can count its tiles.
        factory.onDataSetChanged();
        assertFalse(file.exists());
        return factory;
    }

    @Test
    public void oldPreferencesMoveIntoTheProviderOnTheNextRefresh() {
        // Entries are separated by "<~>" and fields by "<#>": lookup URI, quick action, phone
        // number. The third entry has no number.
        RemoteViewsService.RemoteViewsFactory factory = migrate("content://a<#>1<#>11<~>content://b<#>2<#>22<~>content://c<#>2");
        // Provider 2 matches the type passed to placeWidget, res 250 comes from the preferences,
        // and settings is 1.
        assertEquals("2/250/1", column(themes, "provider", "appwidget_id=?", widget) + "/"
                + column(themes, "res", "appwidget_id=?", widget) + "/" + column(themes, "settings", "appwidget_id=?", widget));
        assertEquals("content://a,content://b,content://c", column(rows, "lookup_uri", "appwidget_id=?", widget));
        // Orders step by 1048576 per entry, giving 0, 1048576 and 2097152 for the three entries.
        assertEquals("0,1048576,2097152", column(rows, "contacts_order", "appwidget_id=?", widget));
        assertEquals("1,2,2", column(rows, "quick_action", "appwidget_id=?", widget));
        // an entry without its number keeps its action and gets none
        assertEquals("11,22,-1", column(rows, "phone_number", "appwidget_id=?", widget));
        // three contacts and the settings tile
        assertEquals(4, factory.getCount());
    }

    @Test
    public void oldPreferencesWithoutContactsMoveOnlyTheTheme() {
        // With empty data, only the theme moves, no contact rows are created, and the factory
        // shows just the settings tile.
        RemoteViewsService.RemoteViewsFactory factory = migrate("");
        assertEquals("250", column(themes, "res", "appwidget_id=?", widget));
        assertEquals("", column(rows, "appwidget_id", "appwidget_id=?", widget));
        assertEquals(1, factory.getCount());
    }

    @Test
    public void refusedUrisAndWhatIsCountedOrHeard() {
        Uri themeRow = WidgetContract.ThemeContract.buildThemeUri(1);
        Uri unknown = Uri.parse("content://tma.contactwidgetresizable2.provider/other");
        try {
            // Inserting through a single-row URI is refused with SQLException.
            resolver.insert(themeRow, new ContentValues());
            fail("insert by row id");
        } catch (SQLException expected) {
        }
        try {
            // Theme rows cannot be bulk inserted.
            resolver.bulkInsert(themes, new ContentValues[]{new ContentValues()});
            fail("bulk insert of theme rows");
        } catch (SQLException expected) {
        }
        // A path the provider does not recognise, under its own authority, throws
        // UnsupportedOperationException for query, delete and getType alike.
        for (Runnable call : new Runnable[]{
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.delete(unknown, null, null),
                () -> resolver.getType(unknown)}) {
            try {
                call.run();
                fail("unknown uri");
            } catch (UnsupportedOperationException expected) {
            }
        }

        ContentValues incomplete = row(3, 0);
        incomplete.remove("lookup_uri");
        // The copy without a lookup URI is not counted, so the result is 1 rather than 2.
        assertEquals(1, resolver.bulkInsert(rows, new ContentValues[]{row(3, 0), incomplete}));

        // The observer is registered after the inserts, so only the calls that follow can reach
        // heard.
        listen(rows);
        assertEquals(0, resolver.delete(rows, "appwidget_id=?", new String[]{"99"}));
        assertEquals(0, resolver.update(rows, row(99, 0), "appwidget_id=?", new String[]{"99"}));
        // Deletes and updates that match no row send no notification.
        assertTrue(heard.isEmpty());
    }
}
