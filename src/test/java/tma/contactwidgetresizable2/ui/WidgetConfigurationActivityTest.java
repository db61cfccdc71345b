/*
 * Drives WidgetConfigurationActivity under Robolectric against the app's provider and a fake
 * device contacts source. Tests cover the theme row each widget type gets on first configure, the
 * contact list rebuilt in stored order, adding contacts by picker, favourites and group,
 * reordering through sort keys, the per-contact dialog that sets a quick action or deletes,
 * permission prompts, and the hand-off to ThemeManager. start() returns the ActivityController so
 * a test can recreate() the activity as on rotation or pause() it. rows() and theme() read the
 * provider directly, so each check compares what is stored with what the list shows. Each test
 * places its own widget; only contacts is shared, and setUp renews it.
 */
package tma.contactwidgetresizable2.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import devicecontacts.DeviceContactsProvider;
import tma.contactwidgetresizable2.AppHost;
import tma.contactwidgetresizable2.R;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tma.contactwidgetresizable2.provider.WidgetContract.ContactsDataContract.contentUri;
import static tma.contactwidgetresizable2.provider.WidgetContract.ThemeContract.themeUri;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationActivityTest {
    /**
     * Fresh per test through setUp; its contact ids show as the first field of rows(), so the
     * first contact a test adds reads as 1.
     */
    private DeviceContactsProvider contacts;

    @Before
    public void setUp() {
        contacts = AppHost.contacts();
    }

    /**
     * A null action reopens an existing widget; ACTION_APPWIDGET_CONFIGURE is what a new one gets.
     * The controller is returned so callers can recreate() or pause() the same activity.
     */
    private static ActivityController<WidgetConfigurationActivity> start(int id, String action) {
        ActivityController<WidgetConfigurationActivity> c = Robolectric.buildActivity(
                WidgetConfigurationActivity.class, new Intent(action).putExtra(EXTRA_APPWIDGET_ID, id)).setup();
        AppHost.settle();
        return c;
    }

    private static Activity open(int id) {
        return start(id, null).get();
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycle_view);
    }

    private static String names(Activity a) {
        String s = "";
        // Counts only the children the RecyclerView has laid out, which for these short lists is
        // every row.
        for (int i = 0; i < list(a).getChildCount(); i++) {
            s += ((TextView) list(a).getChildAt(i).findViewById(R.id.contact_name)).getText() + " ";
        }
        return s.trim();
    }

    /** The widget's rows as "contactId:order/2^19:quickAction:phone", in stored order. */
    private static String rows(int id) {
        Cursor c = AppHost.app().getContentResolver().query(contentUri, new String[]{"lookup_uri",
                "contacts_order", "quick_action", "phone_number"}, "appwidget_id=" + id, null, "contacts_order");
        String s = "";
        while (c.moveToNext()) {
            // Shifting the order right by 19 bits divides it by 2^19, so widgetWith's gap of 2^20
            // shows as 2: orders 0, 2^20 and 2^21 print as 0, 2 and 4, a midpoint of 3·2^19 as 3,
            // and -2^20 as -2.
            s += Uri.parse(c.getString(0)).getLastPathSegment() + ":" + (c.getLong(1) >> 19)
                    + ":" + c.getInt(2) + ":" + c.getString(3) + " ";
        }
        c.close();
        return s.trim();
    }

    /** The stored theme's "res provider". */
    private static String theme(int id) {
        Cursor c = AppHost.app().getContentResolver().query(themeUri, null, "appwidget_id=" + id, null, null);
        c.moveToFirst();
        // For a new widget the tests expect res to be the screen width divided by a count that
        // depends on the type, and provider to be the type itself.
        String s = c.getInt(c.getColumnIndex("res")) + " " + c.getInt(c.getColumnIndex("provider"));
        c.close();
        return s;
    }

    private static void menu(Activity a, int item) {
        // Opens the popup from the floating button, then calls its item listener directly with the
        // chosen item rather than clicking a menu view.
        a.findViewById(R.id.fab).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppHost.settle();
    }

    private static DialogFragment dialog(Activity a) {
        return (DialogFragment) a.getFragmentManager().findFragmentByTag("contact_dialog");
    }

    /** Taps a contact; gives the dialog's choices. */
    private static RecyclerView tap(Activity a, int position) {
        list(a).getChildAt(position).performClick();
        AppHost.settle();
        // The dialog is found by its "contact_dialog" tag; its recycler holds the choices for the
        // tapped contact.
        return dialog(a).getDialog().findViewById(R.id.contact_settings_recycler);
    }

    private static void close(Activity a) {
        dialog(a).dismiss();
        AppHost.settle();
    }

    @Test
    public void configuresANewWidget() {
        AppHost.grantAll();
        int id = AppHost.placeWidget(3);
        ActivityController<WidgetConfigurationActivity> c = start(id, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        Activity a = c.get();
        // Until confirmation the result stays RESULT_CANCELED, so a configure activity left early
        // makes the host drop the new widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Type 3 gets a quarter of the screen width and, below, a three-column grid.
        assertEquals(a.getResources().getDisplayMetrics().widthPixels / 4 + " 3", theme(id));
        assertEquals(3, ((GridLayoutManager) list(a).getLayoutManager()).getSpanCount());

        // Turned after adding a contact: one theme row still, and the contact is listed.
        menu(a, R.id.c_menu_contact);
        // Delivers the picker's result as if a contact had been chosen: a lookup URI for Ada.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(AppHost.lookupUri(contacts.addContact("Ada", false, null))));
        // Recreating stands for a rotation; the new onCreate must neither add a second theme row
        // nor lose the added contact.
        a = c.recreate().get();
        AppHost.settle();
        assertEquals("Ada", names(a));
        assertEquals(1, AppHost.app().getContentResolver().query(themeUri, null, "appwidget_id=" + id, null, null).getCount());
        ShadowActivity shadow = shadowOf(a);

        ((View) ReflectionHelpers.getField(a.findViewById(R.id.toolbar), "mNavButtonView")).performClick();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void eachTypeSizesItsThemeAndLaysOutItsList() {
        // Each pair is {widget type, width divisor}: type 0 gives width/2, type 1 width/4, type 5
        // width/5.
        int[][] typeAndParts = {{0, 2}, {1, 4}, {5, 5}};
        for (int[] t : typeAndParts) {
            int id = AppHost.placeWidget(t[0]);
            Activity a = start(id, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).get();
            assertEquals(a.getResources().getDisplayMetrics().widthPixels / t[1] + " " + t[0], theme(id));
            // Types 0 and 1 get a plain list; types 2 and up a grid.
            assertEquals(t[0] < 2, !(list(a).getLayoutManager() instanceof GridLayoutManager));
        }
    }

    @Test
    public void reopensAWidgetWithItsContactsInOrderAndItsTheme() {
        AppHost.grantAll();
        int id = AppHost.placeWidget(1);
        AppHost.insertTheme(id, 1, 100);
        ContentValues hideQuickIcon = new ContentValues();
        hideQuickIcon.put("quick_icon_vis", 1);
        // Sets quick_icon_vis to 1, which hides the quick action icon on each listed row.
        AppHost.app().getContentResolver().update(themeUri, hideQuickIcon, null, null);
        AppHost.insertContactRow(id, contacts.addContact("Ada", false, null), 1, -1, 2);
        // The last argument is the order, so Bob at 1 lists before Ada at 2 although he was added
        // later.
        AppHost.insertContactRow(id, contacts.addContact("Bob", false, null), 1, -1, 1);

        Activity a = open(id);
        assertEquals("Bob Ada", names(a));
        assertEquals(View.GONE, list(a).getChildAt(0).findViewById(R.id.contact_quick_action).getVisibility());
    }

    @Test
    public void addsAPickedContactTheFavouritesAndAGroup() {
        AppHost.grantAll();
        int id = AppHost.placeWidget(2);
        long ada = contacts.addContact("Ada", false, null);
        contacts.addContact("Zed", true, null);
        contacts.addContact("bob", true, null);
        long cy = contacts.addContact("Cy", false, null);
        contacts.addMembership(cy, contacts.addGroup("me@x.org", "Friends"));
        Activity a = open(id);

        menu(a, R.id.c_menu_contact);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(AppHost.lookupUri(ada)));
        menu(a, R.id.c_menu_favorites);
        menu(a, R.id.c_menu_group);
        // Picks the first group in the chooser, Friends, whose only member is Cy.
        shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(0);
        AppHost.settle();

        assertEquals("Ada bob Zed Cy", names(a));
        // Each addition goes one gap past the last order: Ada 0, the favourites bob (id 3) and Zed
        // (id 2) at 2 and 4, then Cy at 6; quick action 0 with phone -1 is the "none" choice.
        assertEquals("1:0:0:-1 3:2:0:-1 2:4:0:-1 4:6:0:-1", rows(id));
    }

    @Test
    public void asksForContactsBeforeAddingAndClosesOnRefusal() {
        Activity a = open(AppHost.placeWidget(1));
        menu(a, R.id.c_menu_group);
        // Without READ_CONTACTS the group step asks for it first and opens no chooser.
        assertEquals(READ_CONTACTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppHost.grant(READ_CONTACTS);
        // A grant under request code 2 resumes the group step; with no group on the device it
        // shows the empty message.
        a.onRequestPermissionsResult(2, new String[]{READ_CONTACTS}, new int[]{PERMISSION_GRANTED});
        AppHost.settle();
        // No group: the message.
        assertEquals(a.getString(R.string.group_empty_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A refusal under request code 3 closes the activity.
        a.onRequestPermissionsResult(3, new String[]{READ_CONTACTS}, new int[]{PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }

    /** A two-column widget with contacts C0.. a gap (2^20) apart. */
    private int widgetWith(int count) {
        AppHost.grantAll();
        int id = AppHost.placeWidget(2);
        for (int i = 0; i < count; i++) {
            // Orders 0, 2^20, 2^21 and so on, leaving room for midpoints when rows move.
            AppHost.insertContactRow(id, contacts.addContact("C" + i, false, null), 0, -1, i * 0x100000L);
        }
        return id;
    }

    @Test
    public void draggingStoresAnOrderBetweenTheNewNeighbours() {
        int id = widgetWith(3);
        Activity a = open(id);
        RecyclerView v = list(a);
        new ItemTouchHelperCallback((ContactGridAdapter) v.getAdapter(), true)
                .onMove(v, v.findViewHolderForAdapterPosition(0), v.findViewHolderForAdapterPosition(1));
        AppHost.settle();
        assertEquals("C1 C0 C2", names(a));
        // C0 lands between C1 (2 in rows() units) and C2 (4), so it takes their midpoint, 3; the
        // others keep their orders.
        assertEquals("2:2:0:-1 1:3:0:-1 3:4:0:-1", rows(id));
    }

    @Test
    public void movesTakeOrdersAtTheTopMiddleAndEnd() {
        int id = widgetWith(4);
        ContactGridAdapter adapter = (ContactGridAdapter) list(open(id)).getAdapter();
        int[][] moves = {{3, 0}, {0, 3}, {0, 2}, {3, 1}};
        String[] stored = {
                "4:-2:0:-1 1:0:0:-1 2:2:0:-1 3:4:0:-1", // to the top: first minus a gap
                "1:0:0:-1 2:2:0:-1 3:4:0:-1 4:6:0:-1", // to the end: last plus a gap
                "2:2:0:-1 3:4:0:-1 1:5:0:-1 4:6:0:-1", // down: between the target and the next
                "2:2:0:-1 4:3:0:-1 3:4:0:-1 1:5:0:-1"}; // up: between the previous and the target
        // Moves apply one after another to the list the previous move left, so in the third move
        // the order 5 is the midpoint of C2's 4 and C3's 6.
        for (int i = 0; i < moves.length; i++) {
            adapter.onItemMove(moves[i][0], moves[i][1]);
            AppHost.settle();
            assertEquals(stored[i], rows(id));
        }
    }

    @Test
    public void tappingAContactSetsItsQuickActionOrDeletesIt() {
        AppHost.grant(READ_CONTACTS);
        int id = AppHost.placeWidget(1);
        long ada = contacts.addContact("Ada", false, null);
        contacts.addPhone(ada, "111", Phone.TYPE_MOBILE, null);
        long work = contacts.addPhone(ada, "222", Phone.TYPE_WORK, null);
        AppHost.insertContactRow(id, ada, 0, -1, 0);
        Activity a = open(id);

        // Child 3 is calling the work number: the dialog lists none, then call and message for
        // each phone in turn.
        TextView callWork = (TextView) tap(a, 0).getChildAt(3);
        assertEquals("222\nWork", callWork.getText().toString());
        callWork.performClick();
        // With only READ_CONTACTS granted, choosing a call asks for CALL_PHONE.
        assertEquals(CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        close(a);

        // The choice is stored before CALL_PHONE is granted: quick action 1 with the work phone's
        // id, and the row's quick action icon then shows.
        assertEquals("1:0:1:" + work, rows(id));
        assertEquals(View.VISIBLE, list(a).getChildAt(0).findViewById(R.id.contact_quick_action).getVisibility());

        // Kept from before the delete, so the click below reaches the row that is leaving.
        View leaving = list(a).getChildAt(0);
        tap(a, 0);
        dialog(a).getDialog().findViewById(R.id.delete).performClick();
        AppHost.settle();
        // A tap on the row while it animates out opens nothing.
        leaving.performClick();
        AppHost.settle();
        assertNull(dialog(a));
        // The delete removes the stored row and, with no rows left, the empty view shows.
        assertEquals("", rows(id));
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void theDialogMarksTheStoredChoice() {
        AppHost.grantAll();
        int id = AppHost.placeWidget(1);
        long ada = contacts.addContact("Ada", false, null);
        long home = contacts.addPhone(ada, "111", Phone.TYPE_HOME, null);
        long work = contacts.addPhone(ada, "222", Phone.TYPE_WORK, null);
        AppHost.insertContactRow(id, ada, 0, -1, 0);
        AppHost.insertContactRow(id, ada, 1, work, 1);
        AppHost.insertContactRow(id, ada, 2, home, 2);
        ActivityController<WidgetConfigurationActivity> c = start(id, null);
        Activity a = c.get();
        // Rows: none, call and message home, call and message work.
        int[] expected = {0, 3, 2};
        // Stored quick action 0 marks the none row; 1 with the work phone marks row 3, call work;
        // 2 with home marks row 2, message home.
        for (int i = 0; i < expected.length; i++) {
            RecyclerView choices = tap(a, i);
            for (int row = 0; row < 5; row++) {
                // Exactly one of the five rows is checked for each contact row.
                assertEquals(row == expected[i], ((CheckedTextView) choices.getChildAt(row)).isChecked());
            }
            close(a);
        }
        // Turned with the dialog open: the dialog closes and the list is back.
        tap(a, 0);
        a = c.recreate().get();
        AppHost.settle();
        assertNull(dialog(a));
        assertEquals("Ada Ada Ada", names(a));
        // Contacts access withdrawn: the dialog offers nothing and asks for it.
        shadowOf(AppHost.app()).denyPermissions(READ_CONTACTS);
        assertEquals(0, tap(a, 0).getChildCount());
        assertEquals(READ_CONTACTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void themeMenuOpensTheThemeManagerAndLeavingRedrawsTheWidget() {
        AppHost.grantAll();
        int id = AppHost.placeWidget(4);
        ActivityController<WidgetConfigurationActivity> c = start(id, null);
        shadowOf(c.get()).clickMenuItem(R.id.menu_theme);
        Intent theme = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ThemeManager.class.getName(), theme.getComponent().getClassName());
        assertEquals(id, theme.getIntExtra(EXTRA_APPWIDGET_ID, 0));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));
        // Makes every widget update build new views, so a changed view object after pause() proves
        // an update ran.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        View before = widgets.getViewFor(id);
        // Pausing the configuration activity pushes an update to the widget.
        c.pause();
        assertNotSame(before, widgets.getViewFor(id));
        GridView grid = widgets.getViewFor(id).findViewById(R.id.widget_grid);
        // GridView works out its column count while measuring, so it is measured before
        // getNumColumns is read; type 4 gives four columns.
        grid.measure(0, 0);
        assertEquals(4, grid.getNumColumns());
    }
}
