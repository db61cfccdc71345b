/*
 * Tests PermissionActivity, which asks for the permission named by its type extra (1 for
 * READ_CONTACTS, 2 for CALL_PHONE) and receives the answer under that type as the request code. It
 * uses WidgetClickServiceTest helpers to build tile taps and to run the click service those taps
 * start. A grant replays the tap until the call goes out. A refusal toasts and closes without
 * starting a service. When the intent carries a widget id, an answer redraws that widget.
 */
package tma.contactwidgetresizable2.ui;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.StackView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import devicecontacts.DeviceContactsProvider;
import tma.contactwidgetresizable2.AppHost;
import tma.contactwidgetresizable2.R;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tma.contactwidgetresizable2.appwidget.WidgetClickServiceTest.P;
import static tma.contactwidgetresizable2.appwidget.WidgetClickServiceTest.click;
import static tma.contactwidgetresizable2.appwidget.WidgetClickServiceTest.runService;
import static tma.contactwidgetresizable2.appwidget.WidgetClickServiceTest.tile;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private static PermissionActivity ask(Intent intent, String permission) {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        // Starting the activity must immediately request the expected permission.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        return activity;
    }

    /** The user's answer; the request code is the permission type. */
    private static void answer(PermissionActivity activity, String permission, int type, int result) {
        // A result of 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(type, new String[]{permission}, new int[]{result});
    }

    @Test
    public void grantsReplayTheTapUntilItCalls() {
        DeviceContactsProvider contacts = AppHost.contacts();
        long ada = contacts.addContact("Ada", false, null);
        long mobile = contacts.addPhone(ada, "555", Phone.TYPE_MOBILE, null);

        // Tapping Ada's mobile tile without permissions lands here first, asking for
        // READ_CONTACTS. After that grant, the replayed service asks for CALL_PHONE, and only then
        // does it call "555".
        PermissionActivity activity = ask(click(tile(1, ada, mobile)), READ_CONTACTS);
        AppHost.grant(READ_CONTACTS);
        answer(activity, READ_CONTACTS, 1, 0);
        assertTrue(activity.isFinishing());
        activity = ask(runService(), CALL_PHONE);
        AppHost.grant(CALL_PHONE);
        answer(activity, CALL_PHONE, 2, 0);

        assertTrue(activity.isFinishing());
        assertEquals("tel:555", runService().getDataString());
    }

    @Test
    public void refusalClosesAndTheTilesRequestRedrawsTheWidget() {
        AppHost.contacts();
        String[] permissions = {READ_CONTACTS, CALL_PHONE};
        for (int type = 1; type <= 2; type++) {
            ShadowToast.reset();
            // The answer is refused, once for each type, while PERMISSION stays at 1.
            PermissionActivity activity = ask(new Intent().putExtra(P + "PERMISSION", 1)
                    .putExtra(P + "PERMISSION_TYPE", type), permissions[type - 1]);
            answer(activity, permissions[type - 1], type, -1);
            assertEquals("This needs a permission that was refused.", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            // A refusal starts no service.
            assertNull(shadowOf(AppHost.app()).getNextStartedService());
        }

        int id = AppHost.placeWidget(2);
        // This intent carries a widget id and provider extras. A granted answer finishes the
        // activity and leaves the widget drawn with a StackView as its grid.
        PermissionActivity activity = ask(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(P + "PROVIDER", 0).putExtra(P + "PERMISSION", 0).putExtra(P + "PERMISSION_TYPE", 1), READ_CONTACTS);
        answer(activity, READ_CONTACTS, 1, 0);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(AppWidgetManager.getInstance(AppHost.app())).getViewFor(id)
                .findViewById(R.id.widget_grid) instanceof StackView);
    }
}
