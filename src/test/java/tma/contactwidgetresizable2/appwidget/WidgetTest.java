/*
 * Drives the widget providers and their RemoteViews service end to end under Robolectric and
 * checks what a home screen would show. Widgets are placed through AppHost and configured by
 * writing theme and contact rows directly. They are then inspected by applying the RemoteViews:
 * grid reads the applied host view, and tiles asks WidgetService's factory for each item as a
 * collection adapter would. Helpers such as photo, name, icon and fill pull single facts out of a
 * tile. Resize and options broadcasts go straight to provider instances to check the stored res
 * column.
 */
package tma.contactwidgetresizable2.appwidget;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.ByteArrayOutputStream;
import java.util.*;

import devicecontacts.DeviceContactsProvider;
import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.ui.PermissionActivity;

import static android.appwidget.AppWidgetManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static tma.contactwidgetresizable2.AppHost.*;
import static tma.contactwidgetresizable2.provider.WidgetContract.ContactsDataContract.contentUri;
import static tma.contactwidgetresizable2.provider.WidgetContract.ThemeContract.themeUri;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * RESIZE is an extra broadcast the providers accept, carrying widgetId and widgetspanx.
     */
    private static final String P = "tma.contactwidgetresizable2.", RESIZE = "com.sec.android.widgetapp.APPWIDGET_RESIZE";
    private DeviceContactsProvider dc;
    private ShadowAppWidgetManager wm;
    private long phone;

    @Before
    public void setUp() {
        dc = contacts();
        wm = shadowOf(getInstance(app()));
        // Updates are applied afresh in an AppWidgetHostView, as a home screen does.
        wm.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @Test
    public void placeSetsLayoutAdapterAndTap() throws Exception {
        var uris = new HashSet<Uri>();
        for (int type = 0; type < 6; type++) {
            int id = placeWidget(type);
            var grid = grid(id);
            // A stack counts as 0, a GridView as its column count and any other adapter view as 1,
            // so type 3 must give a three-column grid.
            assertEquals(type, grid instanceof StackView ? 0 : grid instanceof GridView ? columns(id) : 1);
            var service = ((RemoteViewsAdapter) grid.getAdapter()).getRemoteViewsServiceIntent();
            assertEquals(WidgetService.class.getName(), service.getComponent().getClassName());
            assertEquals(id, service.getIntExtra(EXTRA_APPWIDGET_ID, 0));
            // Each widget's service intent needs distinct data, or intents that compare equal
            // would share one factory, so the set must end with six entries.
            uris.add(service.getData());
            // The template pending intent is kept as the grid's tag, and its saved intent is the
            // broadcast that tiles fill in.
            Intent tap = shadowOf((PendingIntent) grid.getTag()).getSavedIntent();
            assertEquals(P + "CONTACT_CLICK", tap.getAction());
            assertEquals(ContactWidgetProvider.providerClasses[type].getName(), tap.getComponent().getClassName());
            // Only the system and the app's own pending intents reach the provider.
            assertFalse(app().getPackageManager().getReceiverInfo(tap.getComponent(), 0).exported);
        }
        assertEquals(6, uris.size());
    }

    @Test
    public void tilesShowContactsAndSettings() {
        int id = seed();
        var t = tiles(id);
        // Three contact tiles plus the settings tile.
        assertEquals(4, t.size());
        // Photos are scaled to res, 120 pixels, and Ada's red PNG stays red at its centre, while
        // Bob's tile without a photo shows something else.
        assertEquals(120, photo(t.get(0)).getWidth());
        assertEquals(Color.RED, photo(t.get(0)).getPixel(60, 60));
        assertNotEquals(Color.RED, photo(t.get(1)).getPixel(60, 60));
        // fill reads the fill-in intent each tile merges into the template.
        Intent ada = fill(t.get(0)), settings = fill(t.get(3));
        assertEquals(1, ada.getIntExtra(P + "QUICK_ACTION", -1));
        assertEquals(lookupUri(1).toString(), ada.getStringExtra(P + "LOOKUP_URI"));
        assertEquals(String.valueOf(phone), ada.getStringExtra(P + "PHONE_ID"));
        assertEquals(4, settings.getIntExtra(P + "QUICK_ACTION", -1));
        assertEquals(id, settings.getIntExtra(EXTRA_APPWIDGET_ID, 0));
        // PROVIDER carries the widget's type, 3 here.
        assertEquals(3, settings.getIntExtra(P + "PROVIDER", 0));
        // A settings tile on a configured widget does not start a fresh configuration.
        assertFalse(settings.getBooleanExtra(P + "FRESH_CONFIG", true));
    }

    @Test
    public void noPermissionAsksThenRedraws() {
        int id = placeWidget(3);
        insertTheme(id, 3, 100);
        // Building tiles without READ_CONTACTS starts the permission screen.
        tiles(id);
        Intent ask = shadowOf(app()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(0, ask.getIntExtra(P + "PERMISSION", -1));
        var activity = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        String[] perms = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.READ_CONTACTS", perms[0]);
        View before = wm.getViewFor(id);
        grant(perms);
        // Result 0 is PERMISSION_GRANTED; the grant makes the widget redraw, so the host view is
        // replaced and still has three columns.
        activity.onRequestPermissionsResult(1, perms, new int[]{0});
        assertNotSame(before, wm.getViewFor(id));
        assertEquals(3, columns(id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resizeBroadcastStoresColumnWidth() {
        int id = seed();
        // The new per-column width is stored in res, and tiles built afterwards scale photos to
        // it.
        new WidgetProviderThree().onReceive(app(), new Intent(RESIZE).putExtra("widgetId", id).putExtra("widgetspanx", 4));
        assertEquals(98, res(id));
        assertEquals(98, photo(tiles(id).get(0)).getWidth());
    }

    @Test
    public void deleteRemovesThemeAndContactRows() {
        int gone = placeWidget(2), kept = placeWidget(2);
        // Both widgets share a type, so deleting one must leave the other's rows untouched.
        for (int id : new int[]{gone, kept}) {
            insertTheme(id, 2, 100);
            insertContactRow(id, 1, 0, -1, 0);
        }
        new WidgetProviderTwo().onReceive(app(), new Intent(ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, gone));
        for (Uri uri : new Uri[]{themeUri, contentUri}) {
            // first gives -1 once no row matches.
            assertEquals(-1, first(uri, "appwidget_id", gone));
            assertEquals(kept, first(uri, "appwidget_id", kept));
        }
    }

    @Test
    public void nameAndQuickIconFollowTheme() {
        int id = seed();
        var t = tiles(id);
        // With name_visibility off, Ada's name is hidden while Bob's shows; name reports
        // text@size, 14 being insertTheme's font size.
        assertNull(name(t.get(0)));
        assertEquals("Bob@14", name(t.get(1)));
        theme(id, "name_visibility", 1);
        theme(id, "font_size", 20);
        t = tiles(id);
        assertEquals("Ada@20", name(t.get(0)));
        assertEquals("Bob@20", name(t.get(1)));
        // The quick-action icon follows each row's action: 1 shows a phone, 2 a message and 0
        // none.
        assertEquals(R.drawable.ic_phone_white_24dp, icon(t.get(0), R.id.contact_quick_action));
        assertEquals(R.drawable.ic_message_white_24dp, icon(t.get(1), R.id.contact_quick_action));
        assertEquals(0, icon(t.get(2), R.id.contact_quick_action));
        theme(id, "quick_icon_vis", 1);
        // Setting quick_icon_vis to 1 hides the icon.
        assertEquals(0, icon(tiles(id).get(0), R.id.contact_quick_action));
    }

    @Test
    public void settingsTileLastColouredOrFresh() {
        int id = seed();
        assertEquals(R.drawable.ic_settings_white_48dp, icon(tiles(id).get(3), R.id.settings));
        // settings_icon_color 0 gives the white icon and 1 the black one.
        theme(id, "settings_icon_color", 1);
        assertEquals(R.drawable.ic_settings_black_48dp, icon(tiles(id).get(3), R.id.settings));
        // Turning settings off drops the settings tile.
        theme(id, "settings", 0);
        assertEquals(3, tiles(id).size());
        // A widget with no theme or contact rows shows only a settings tile, which starts a fresh
        // configuration.
        var fresh = tiles(placeWidget(1));
        assertEquals(1, fresh.size());
        assertTrue(fill(fresh.get(0)).getBooleanExtra(P + "FRESH_CONFIG", false));
    }

    @Test
    public void resizeWidthPerColumnCappedOnChange() {
        int id = placeWidget(0);
        insertTheme(id, 0, 300);
        insertTheme(0, 0, 300); // a resize without widgetId must not touch this row
        // A live list of URIs notified through the resolver; its size counts writes.
        List<?> notified = shadowOf(app().getContentResolver()).getNotifiedUris();
        ContactWidgetProvider stack = new WidgetProviderStack();
        options(stack, id, 1000);
        // A stack 1000 wide is capped at 720.
        assertEquals(720, res(id));
        int writes = notified.size();
        // 900 still caps to 720, and zero width or a resize without widgetId writes nothing, so
        // the count stays the same.
        options(stack, id, 900);
        options(stack, id, 0);
        stack.onReceive(app(), new Intent(RESIZE).putExtra("widgetspanx", 4));
        assertEquals(writes, notified.size());
        options(new WidgetProviderFive(), id, 500);
        // Five columns over 500 give 100 per column.
        assertEquals(100, res(id));
    }

    /** Type 3, res 120: Ada (photo, call), Bob (no photo, message), Cy (photo). */
    private int seed() {
        grantAll();
        int id = placeWidget(3);
        insertTheme(id, 3, 120);
        long ada = dc.addContact("Ada", false, png());
        // The phone id is kept for the PHONE_ID assertion.
        phone = dc.addPhone(ada, "123", Phone.TYPE_MOBILE, null);
        insertContactRow(id, ada, 1, phone, 0);
        insertContactRow(id, dc.addContact("Bob", false, null), 2, -1, 1);
        insertContactRow(id, dc.addContact("Cy", false, png()), 0, -1, 2);
        return id;
    }

    /**
     * A 400 by 400 solid red PNG, so a scaled photo can be recognised by its centre pixel.
     */
    private byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void theme(int id, String column, int value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        // Changes only this widget's theme row; the id is put straight into the selection.
        app().getContentResolver().update(themeUri, v, "appwidget_id=" + id, null);
    }

    private int res(int id) {
        return first(themeUri, "res", id);
    }

    private int first(Uri uri, String column, int id) {
        try (Cursor c = app().getContentResolver().query(uri, new String[]{column}, "appwidget_id=" + id, null, null)) {
            // Returns the column as an int from the first matching row, or -1 when there is none.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private void options(ContactWidgetProvider p, int id, int width) {
        Bundle o = new Bundle();
        o.putInt(OPTION_APPWIDGET_MIN_WIDTH, width);
        // Sends what the system broadcasts on a resize, with only the minimum width set.
        p.onReceive(app(), new Intent(ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(EXTRA_APPWIDGET_ID, id).putExtra(EXTRA_APPWIDGET_OPTIONS, o));
    }

    private Bitmap photo(View tile) {
        return ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.contact_image)).getDrawable()).getBitmap();
    }

    private String name(View tile) {
        TextView v = tile.findViewById(R.id.contact_name);
        // Gives the text and its size in pixels, such as Ada@20, or null when the name is hidden.
        return v.getVisibility() == View.VISIBLE ? v.getText() + "@" + (int) v.getTextSize() : null;
    }

    private int icon(View tile, int viewId) {
        ImageView v = tile.findViewById(viewId);
        // Gives the drawable's resource id, or 0 when the view is not visible.
        return v.getVisibility() == View.VISIBLE ? shadowOf(v.getDrawable()).getCreatedFromResId() : 0;
    }

    private Intent fill(View tile) {
        // Reads the fill-in intent that RemoteViews stored on the tile, through the framework's
        // private tag and field.
        return getField(tile.getTag(com.android.internal.R.id.fillInIntent), "mFillIntent");
    }

    private AdapterView<?> grid(int id) {
        return wm.getViewFor(id).findViewById(R.id.widget_grid);
    }

    private int columns(int id) {
        // GridView's private field holding the column count that the RemoteViews set.
        return getField(grid(id), "mRequestedNumColumns");
    }

    /** The tiles as the home screen gets them from the service's factory. */
    private List<View> tiles(int id) {
        var grid = grid(id);
        var service = ((RemoteViewsAdapter) grid.getAdapter()).getRemoteViewsServiceIntent();
        // Creates WidgetService and asks for a factory with the same intent the adapter uses.
        var f = Robolectric.buildService(WidgetService.class, service).create().get().onGetViewFactory(service);
        f.onCreate();
        // onCreate, then onDataSetChanged, loads the data before counting, in the order the
        // adapter calls them.
        f.onDataSetChanged();
        var tiles = new ArrayList<View>();
        for (int i = 0; i < f.getCount(); i++) {
            var rv = f.getViewAt(i);
            // Marks each item as a collection child so its fill-in intent applies as inside a
            // list.
            rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            // Each tile is inflated with the grid as parent.
            tiles.add(rv.apply(app(), grid));
        }
        return tiles;
    }
}
