/*
 * Tests ConfigurationActivity, the launcher's list of placed widgets, with a shadow
 * AppWidgetManager and fake contacts. Widgets are placed through AppHost with a theme row and one
 * contact row, and the activity is started with all permissions and then settled. Each list slot
 * is read only after forcing a measure and layout on the RecyclerView, so its view holders exist.
 * The tests cover the empty state's help link, slot labels and images, removal through the popup
 * menu, opening a widget's configuration, the options menu, refusal and late grant of
 * READ_CONTACTS, and ContactLoader's choice of a widget's first contact.
 */
package tma.contactwidgetresizable2.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

import devicecontacts.DeviceContactsProvider;
import tma.contactwidgetresizable2.AppHost;
import tma.contactwidgetresizable2.ContactLoader;
import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.model.ContactData;
import tma.contactwidgetresizable2.provider.WidgetContract;
import tma.contactwidgetresizable2.utils.PersonIconDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {
    /**
     * The help address that both the empty view and the help menu item must open.
     */
    private static final String HELP = "http://www.developer.example/contacts_widget/help";
    private DeviceContactsProvider contacts;
    private ShadowAppWidgetManager widgets;

    @Before
    public void host() {
        contacts = AppHost.contacts();
        widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));
        // Every widget update builds a new view, so assertNotSame against a view captured earlier
        // proves the widget was redrawn.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @Test
    public void launcherStartsTheListWithItsEmptyState() throws Exception {
        AppHost.grantAll();
        Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        assertEquals(ConfigurationActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(ConfigurationActivity.class, launch).setup().get();
        AppHost.settle();

        Button empty = activity.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycle_view).getVisibility());
        empty.performClick();
        assertEquals(HELP, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void listsEachWidgetByItsFirstContactAndTypeAndRedrawsIt() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 PNG gives Ada a photo, so her slot shows a BitmapDrawable and hides the name. Bob
        // has no photo, so his slot shows his name beside a PersonIconDrawable.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        widget(0, contacts.addContact("Ada", false, png.toByteArray()));
        int three = widget(3, contacts.addContact("Bob", false, null));
        View before = widgets.getViewFor(three);

        Activity a = start();
        View first = slot(a, 0);
        View second = slot(a, 1);
        // Type 0 is labelled "2x2" and type 3 "3x".
        assertEquals("2x2", text(first, R.id.type));
        assertEquals(View.GONE, first.findViewById(R.id.contact_name).getVisibility());
        assertTrue(((ImageView) first.findViewById(R.id.contact_image)).getDrawable() instanceof BitmapDrawable);
        assertEquals("3x", text(second, R.id.type));
        assertEquals("Bob", text(second, R.id.contact_name));
        assertTrue(((ImageView) second.findViewById(R.id.contact_image)).getDrawable() instanceof PersonIconDrawable);
        // Opening the list redraws the widgets it shows.
        assertNotSame(before, widgets.getViewFor(three));
    }

    @Test
    public void refusedContactsPermissionToastsAndCloses() {
        // No grant is given, so setup asks for READ_CONTACTS.
        Activity a = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.missing_required_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void removeDropsTheSlotAndItsRowsAndRedrawsTheWidget() {
        int kept = widget(1, contacts.addContact("Ada", false, null));
        int removed = widget(2, contacts.addContact("Bob", false, null));
        Activity a = start();
        View before = widgets.getViewFor(removed);
        View leaving = slot(a, 1);

        // The menu button opens a popup in a new window. The last view the window manager holds is
        // searched for its ListView, and item 0 is taken as remove.
        leaving.findViewById(R.id.menu).performClick();
        ShadowWindowManagerImpl windows = Shadow.extract(a.getWindowManager());
        ListView popup = find(windows.getViews().get(windows.getViews().size() - 1));
        popup.performItemClick(null, 0, 0);
        // A tap on the row while it animates out does nothing.
        leaving.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        // Lets the row animation and the provider deletes finish before the list and rows are
        // checked.
        AppHost.settle();

        assertEquals(1, ((RecyclerView) a.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        assertEquals("Ada", text(slot(a, 0), R.id.contact_name));
        // rows counts theme plus contact rows, so the removed widget has 0 left and the kept one
        // still has its 2.
        assertEquals(0, rows(removed));
        assertEquals(2, rows(kept));
        assertNotSame(before, widgets.getViewFor(removed));
    }

    @Test
    public void tapOpensTheWidgetsConfigurationOrToastsForAnUnknownWidget() {
        long ada = contacts.addContact("Ada", false, null);
        int known = widget(4, ada);
        // Both slots show the same contact; only the widget ids differ.
        int gone = widget(4, ada);
        Activity a = start();
        // The home screen dropped it: the AppWidgetManager no longer knows the widget.
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).remove(gone);

        // The first slot opens WidgetConfigurationActivity with its widget id. The second slot's
        // widget is no longer known to the manager, so it toasts invalid_widget instead.
        slot(a, 0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(WidgetConfigurationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(known, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        slot(a, 1).performClick();
        assertEquals(a.getString(R.string.invalid_widget), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuBuysProOpensHelpAndAboutWithUpBackToTheList() {
        Activity a = start();
        // The buy item shows a dialog; its positive button opens a store page after settling.
        shadowOf(a).clickMenuItem(R.id.buy_pro);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("market://details?id=tma.contactswidgetplus", shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(R.id.menu_help);
        assertEquals(HELP, shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(R.id.menu_about);

        // AboutActivity is started from the intent the about menu item produced, and it loads the
        // bundled license page into its WebView.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/license.html",
                shadowOf((WebView) about.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Up is taken; the host records no navigateUpTo, so the intent it goes up to is read.
        assertTrue(shadowOf(about).clickMenuItem(android.R.id.home));
        assertEquals(ConfigurationActivity.class.getName(),
                about.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void aGrantGivenLaterLoadsTheListOnResume() {
        widget(5, contacts.addContact("Ada", false, null));
        // The activity starts without permissions, so it shows nothing. A grant followed by pause
        // and resume must then load the list.
        ActivityController<ConfigurationActivity> c = Robolectric.buildActivity(ConfigurationActivity.class).setup();
        AppHost.grantAll();
        c.pause().resume();
        AppHost.settle();
        assertEquals("5x", text(slot(c.get(), 0), R.id.type));
    }

    @Test
    public void slotContactIsTheLowestOrderedRowEvenWhenItsContactIsGone() {
        int id = AppHost.placeWidget(1);
        // The two rows differ only in their last argument: 1 for Ada and 0 for contact 99, which
        // does not exist. The row with 0 still wins, and its label is null.
        AppHost.insertContactRow(id, contacts.addContact("Ada", false, null), 0, 0, 1);
        long gone = AppHost.insertContactRow(id, 99, 0, 0, 0);
        ContactData first = ContactLoader.loadContact(AppHost.app().getContentResolver(), id);
        assertEquals(gone, first.getRowId());
        assertNull(first.getLabel());
        // A widget with no rows yields a row id of -1.
        assertEquals(-1, ContactLoader.loadContact(AppHost.app().getContentResolver(), id + 1).getRowId());
    }

    /**
     * Places a widget of the given type with a theme of that type and res 0, plus one contact row,
     * and returns the widget id.
     */
    private int widget(int type, long contactId) {
        int id = AppHost.placeWidget(type);
        AppHost.insertTheme(id, type, 0);
        AppHost.insertContactRow(id, contactId, 0, 0, 0);
        return id;
    }

    private static Activity start() {
        AppHost.grantAll();
        Activity a = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        AppHost.settle();
        return a;
    }

    private static View slot(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycle_view);
        // Robolectric performs no layout on its own, so a fixed 480×800 pass binds the holders. A
        // position that falls outside that area has no holder, and the lookup returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View slot, int id) {
        return ((TextView) slot.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first ListView found, or null if there is none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ListView found = null;
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /**
     * Sums the theme rows and contact rows that belong to one widget.
     */
    private static int rows(int appWidgetId) {
        int count = 0;
        for (android.net.Uri uri : new android.net.Uri[]{WidgetContract.ThemeContract.themeUri, WidgetContract.ContactsDataContract.contentUri}) {
            android.database.Cursor c = AppHost.app().getContentResolver().query(uri, null, "appwidget_id=?",
                    new String[]{String.valueOf(appWidgetId)}, null);
            count += c.getCount();
            c.close();
        }
        return count;
    }
}
