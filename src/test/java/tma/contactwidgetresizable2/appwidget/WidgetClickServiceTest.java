/*
 * Checks what a tap on a widget tile finally starts. click sends a provider the CONTACT_CLICK
 * broadcast built from a tile's extras. runService then runs the WidgetClickService the provider
 * started and returns the activity that service started. Each test varies the quick action (0
 * open, 1 call, 2 message, 4 settings), the granted permissions, and whether the contact, the
 * number or a handling app exists.
 */
package tma.contactwidgetresizable2.appwidget;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.QuickContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import devicecontacts.DeviceContactsProvider;
import tma.contactwidgetresizable2.AppHost;
import tma.contactwidgetresizable2.quickbadge.QuickContactBadgeActivity;
import tma.contactwidgetresizable2.ui.ConfigurationActivity;
import tma.contactwidgetresizable2.ui.PermissionActivity;
import tma.contactwidgetresizable2.ui.WidgetConfigurationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetClickServiceTest {
    /**
     * The prefix of every action and extra key the app uses.
     */
    public static final String P = "tma.contactwidgetresizable2.";
    private long ada;
    private long mobile;

    @Before
    public void seed() {
        // AppHost.contacts also makes background work run inline. Each test starts with one
        // contact, Ada, who has one mobile number.
        DeviceContactsProvider contacts = AppHost.contacts();
        ada = contacts.addContact("Ada", false, null);
        mobile = contacts.addPhone(ada, "555 01", Phone.TYPE_MOBILE, null);
    }

    /** Sends the tile's click broadcast to the provider and runs the service it starts. */
    public static Intent click(Intent broadcast) {
        // setAction changes the passed intent itself before the provider receives it.
        new WidgetProviderTwo().onReceive(AppHost.app(), broadcast.setAction(P + "CONTACT_CLICK"));
        return runService();
    }

    /** Runs the last started service and returns the activity it starts. */
    public static Intent runService() {
        // Takes the next service from the shadow's queue, so each click consumes the service it
        // caused.
        Intent service = shadowOf(AppHost.app()).getNextStartedService();
        // handleIntent runs the service's work on this thread rather than on a worker.
        Robolectric.buildIntentService(WidgetClickService.class, service).create().handleIntent();
        AppHost.settle();
        // This is null when the service started nothing, as withNoAppToHandleTheTap expects.
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    public static Intent tile(int quickAction, long contactId, long phoneId) {
        // Mirrors the extras a contact tile carries; the phone id is sent as text.
        return new Intent().putExtra(P + "QUICK_ACTION", quickAction)
                .putExtra(P + "LOOKUP_URI", AppHost.lookupUri(contactId).toString())
                .putExtra(P + "PHONE_ID", String.valueOf(phoneId));
    }

    /** The device's contacts app, which shows quick contact for the contact. */
    private static void contactsApp(long contactId) {
        // Registers an activity for quick contact on that lookup URI, so the intent resolves.
        shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(QuickContact.ACTION_QUICK_CONTACT, AppHost.lookupUri(contactId)),
                ShadowResolveInfo.newResolveInfo("Contacts", "com.android.contacts", "QuickContactActivity"));
    }

    @Test
    public void openContactShowsQuickContact() {
        AppHost.grant(Manifest.permission.READ_CONTACTS);
        contactsApp(ada);
        Intent started = click(tile(0, ada, mobile));
        assertEquals(QuickContact.ACTION_QUICK_CONTACT, started.getAction());
        assertEquals(AppHost.lookupUri(ada), started.getData());
    }

    @Test
    public void callDialsTheChosenNumber() {
        AppHost.grantAll();
        Intent started = click(tile(1, ada, mobile));
        assertEquals(Intent.ACTION_CALL, started.getAction());
        // The space in 555 01 is percent-encoded in the tel URI.
        assertEquals("tel:555%2001", started.getDataString());
    }

    @Test
    public void messageWritesToTheChosenNumber() {
        AppHost.grant(Manifest.permission.READ_CONTACTS);
        Intent started = click(tile(2, ada, mobile));
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals("smsto:555%2001", started.getDataString());
    }

    @Test
    public void settingsTileOpensWidgetConfiguration() {
        // With FRESH_CONFIG true, the configuration activity is started as an APPWIDGET_CONFIGURE
        // request for widget 7.
        Intent started = click(new Intent().putExtra(P + "QUICK_ACTION", 4)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7).putExtra(P + "FRESH_CONFIG", true));
        assertEquals(WidgetConfigurationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, started.getAction());

        // Without FRESH_CONFIG, the same activity starts with no action.
        started = click(new Intent().putExtra(P + "QUICK_ACTION", 4).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertNull(started.getAction());
    }

    @Test
    public void permissionsAreAskedContactsFirstThenCalls() {
        // With nothing granted, every action first asks for permission type 1, even a call, and
        // the chosen phone id is passed to the permission screen.
        Intent started = click(tile(1, ada, mobile));
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(P + "PERMISSION_TYPE", 0));
        assertEquals(String.valueOf(mobile), started.getStringExtra(P + "PHONE_ID"));
        assertEquals(1, click(tile(0, ada, mobile)).getIntExtra(P + "PERMISSION_TYPE", 0));
        assertEquals(1, click(tile(2, ada, mobile)).getIntExtra(P + "PERMISSION_TYPE", 0));

        // Once contacts may be read, a call asks for type 2 instead.
        AppHost.grant(Manifest.permission.READ_CONTACTS);
        assertEquals(2, click(tile(1, ada, mobile)).getIntExtra(P + "PERMISSION_TYPE", 0));
    }

    @Test
    public void goneContactOrNumberFallsBack() {
        AppHost.grantAll();
        contactsApp(ada);
        // Contact id 99 was never added, so a toast explains and the app's configuration screen
        // opens.
        Intent started = click(tile(0, 99, mobile));
        assertEquals("This contact no longer exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(ConfigurationActivity.class.getName(), started.getComponent().getClassName());

        // For call and message, a missing number falls back to quick contact for the contact, who
        // still exists.
        for (int action = 1; action <= 2; action++) {
            ShadowToast.reset();
            started = click(tile(action, ada, 99));
            assertEquals("This number no longer exists.", ShadowToast.getTextOfLatestToast());
            assertEquals(QuickContact.ACTION_QUICK_CONTACT, started.getAction());
        }
    }

    @Test
    public void withNoAppToHandleTheTap() {
        AppHost.grantAll();
        // From here on, an activity intent that nothing resolves is refused.
        shadowOf(AppHost.app()).checkActivities(true);
        Intent started = click(tile(0, ada, mobile));
        // Opening a contact then falls back to the app's own badge activity, which is given the
        // contact's lookup key.
        assertEquals(QuickContactBadgeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(DeviceContactsProvider.lookupKey(ada), started.getStringExtra(P + "LOOKUP_KEY"));

        for (int action = 1; action <= 2; action++) {
            ShadowToast.reset();
            // Call and message start nothing and show a toast instead.
            assertNull(click(tile(action, ada, mobile)));
            assertEquals("No app can do this.", ShadowToast.getTextOfLatestToast());
        }
    }
}
