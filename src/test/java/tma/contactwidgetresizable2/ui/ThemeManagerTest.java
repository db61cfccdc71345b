/*
 * Drives ThemeManager under Robolectric against one widget's theme row and checks both directions.
 * The controls and preview must show what the row holds. Leaving through the toolbar must write
 * the on-screen edits back, while back writes nothing. open() must run first in every test,
 * because it sets id and a, which v(), circle(), store() and row() all use; store() and row()
 * reach the row through themeUri filtered by appwidget_id. One test then builds WidgetService's
 * view factory to check that saved values reach the widget's tiles, and another that locked
 * choices raise a buy dialog leading to a store page.
 */
package tma.contactwidgetresizable2.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import devicecontacts.DeviceContactsProvider;
import tma.contactwidgetresizable2.AppHost;
import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.appwidget.WidgetService;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tma.contactwidgetresizable2.provider.WidgetContract.ThemeContract.themeUri;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {
    /**
     * Set by open() from AppHost.placeWidget; every provider call here filters on it, so rows of
     * other widgets are never read or written.
     */
    private int id;
    private ThemeManager a;

    /** Opens ThemeManager on a new widget with one contact; its default theme row takes cols. */
    private void open(Object... cols) {
        DeviceContactsProvider contacts = AppHost.contacts();
        id = AppHost.placeWidget(2);
        AppHost.insertTheme(id, 2, 48);
        AppHost.insertContactRow(id, contacts.addContact("Ada", false, null), 1, -1, 0);
        // Runs before the activity is built, so its setup already reads the changed row. With no
        // cols nothing is written and the row keeps its inserted values, which backStoresNothing
        // shows as 0,14,1,0,0,48 in row() order.
        store(cols);
        a = Robolectric.buildActivity(ThemeManager.class, new Intent(AppHost.app(), ThemeManager.class)
                .putExtra(EXTRA_APPWIDGET_ID, id)).setup().get();
        AppHost.settle();
    }

    private void store(Object... cols) {
        ContentValues v = new ContentValues();
        // cols alternate column name and Integer value, e.g. ("font_size", 18); an odd count
        // throws ArrayIndexOutOfBoundsException and a non-Integer value a ClassCastException.
        for (int i = 0; i < cols.length; i += 2) v.put((String) cols[i], (Integer) cols[i + 1]);
        if (v.size() > 0) AppHost.app().getContentResolver().update(themeUri, v, "appwidget_id=" + id, null);
    }

    private <T extends View> T v(int viewId) {
        return a.findViewById(viewId);
    }

    /**
     * Takes the end-side compound drawable (index 2 of left, top, right, bottom), finds its circle
     * layer and returns that GradientDrawable's fill colour, which the tests compare with
     * Color.BLACK or Color.WHITE.
     */
    private int circle(int buttonId) {
        Button b = v(buttonId);
        return ((GradientDrawable) ((LayerDrawable) b.getCompoundDrawables()[2])
                .findDrawableByLayerId(R.id.circle_shape_background)).getColor().getDefaultColor();
    }

    private String row() {
        Cursor c = AppHost.app().getContentResolver().query(themeUri, new String[]{"name_visibility",
                "font_size", "settings", "settings_icon_color", "quick_icon_vis", "res"}, "appwidget_id=" + id, null, null);
        c.moveToFirst();
        StringBuilder s = new StringBuilder();
        // Joins the six columns in the query's order with commas, e.g. "1,15,1,1,1,48"; only the
        // first matching row is read.
        for (int i = 0; i < 6; i++) s.append(c.getInt(i)).append(i < 5 ? "," : "");
        c.close();
        return s.toString();
    }

    @Test
    public void showsTheRowsLook() {
        open("name_visibility", 1, "font_size", 18, "settings", 0, "settings_icon_color", 1, "quick_icon_vis", 1);
        assertTrue(((CompoundButton) v(R.id.name_switch)).isChecked());
        // A stored size of 18 shows as progress 8, so the seek bar runs 10 below the size; the
        // default 14 sits at 4.
        assertEquals(8, ((SeekBar) v(R.id.name_size_seek)).getProgress());
        assertFalse(((CompoundButton) v(R.id.settings_switch)).isChecked());
        assertTrue(((CompoundButton) v(R.id.quick_icon_switch)).isChecked());
        // settings_icon_color 1 paints the circle black; 0 paints it white, as
        // settingsIconButtonFlipsBlackAndWhite shows.
        assertEquals(Color.BLACK, circle(R.id.settings_icon));
        TextView name = v(R.id.contact_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(18f, name.getTextSize(), 0.01);
        // quick_icon_vis 1 hides the quick action icon in the preview.
        assertEquals(View.GONE, v(R.id.contact_quick_action).getVisibility());
    }

    @Test
    public void doneStoresTheChangesAndTheTilesFollow() {
        open();
        v(R.id.name_switch).performClick();
        SeekBar seek = v(R.id.name_size_seek);
        // One right-key step raises the progress by one, so the size goes from the default 14 to
        // 15, which the preview shows next.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        v(R.id.settings_icon).performClick();
        assertEquals(View.VISIBLE, v(R.id.contact_name).getVisibility());
        assertEquals(15f, ((TextView) v(R.id.contact_name)).getTextSize(), 0.01);
        // Written to the provider behind the open activity; the saved row below still holds this 1
        // beside the edits made on screen.
        store("quick_icon_vis", 1);

        Toolbar bar = v(R.id.toolbar);
        // Clicks every ImageButton the toolbar holds, which includes its navigation button, to
        // leave through it rather than by back.
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        AppHost.settle();
        assertTrue(a.isFinishing());
        // Name shown, size 15, settings unchanged at 1, icon colour 1 from the click, quick icon 1
        // from store(), res 48 as inserted by open().
        assertEquals("1,15,1,1,1,48", row());

        AppHost.grantAll();
        RemoteViewsFactory tiles = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(EXTRA_APPWIDGET_ID, id));
        tiles.onDataSetChanged();
        // One contact gives two tiles: the contact at 0 and, at 1, the tile that holds the
        // settings icon.
        assertEquals(2, tiles.getCount());
        TextView label = tiles.getViewAt(0).apply(AppHost.app(), null).findViewById(R.id.contact_name);
        assertEquals(15f, label.getTextSize(), 0.01);
        ImageView icon = tiles.getViewAt(1).apply(AppHost.app(), null).findViewById(R.id.settings);
        // Icon colour 1, saved above, selects the black settings drawable.
        assertEquals(R.drawable.ic_settings_black_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backStoresNothing() {
        open();
        v(R.id.settings_switch).performClick();
        a.onBackPressed();
        AppHost.settle();
        assertTrue(a.isFinishing());
        // Still the inserted defaults, although the settings switch was flipped before back.
        assertEquals("0,14,1,0,0,48", row());

        // A widget without a theme row: the controls still answer.
        a = Robolectric.buildActivity(ThemeManager.class, new Intent().putExtra(EXTRA_APPWIDGET_ID, id + 1)).setup().get();
        // Each control must take a click with no stored row to read from; one toggle of the name
        // switch then leaves the name shown.
        for (int control : new int[]{R.id.name_switch, R.id.settings_switch, R.id.quick_icon_switch, R.id.settings_icon}) {
            v(control).performClick();
        }
        assertEquals(View.VISIBLE, v(R.id.contact_name).getVisibility());
    }

    @Test
    public void settingsIconButtonFlipsBlackAndWhite() {
        open();
        assertEquals(Color.WHITE, circle(R.id.settings_icon));
        v(R.id.settings_icon).performClick();
        assertEquals(Color.BLACK, circle(R.id.settings_icon));
        v(R.id.settings_icon).performClick();
        assertEquals(Color.WHITE, circle(R.id.settings_icon));
        // The name background circle starts at colorPrimaryDark.
        assertEquals(a.getResources().getColor(R.color.colorPrimaryDark), circle(R.id.name_back_color));
    }

    @Test
    public void proChoicesAskToBuyAndOkOpensTheStorePage() {
        open();
        RecyclerView forms = v(R.id.form_picker_list);
        View[] choices = {v(R.id.name_text_color), v(R.id.name_back_color), v(R.id.frame_color),
                v(R.id.thumb_color), v(R.id.thumb_back_color), forms.getChildAt(2)};
        for (View choice : choices) {
            choice.performClick();
            // Every locked choice opens a dialog, checked right after its own click.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
        assertEquals(View.VISIBLE, forms.getChildAt(0).findViewById(R.id.check_view).getVisibility());
        // The first form stays checked and the tapped third one does not, so a locked tap selects
        // nothing.
        assertEquals(View.GONE, forms.getChildAt(2).findViewById(R.id.check_view).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.buy_pro), shadowOf(dialog).getTitle().toString());
        // OK on the buy dialog starts an activity viewing the store page of the other package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=tma.contactswidgetplus", store.getDataString());
    }
}
