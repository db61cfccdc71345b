/*
 * Drives QuickContactBadgeActivity, which is opened with a contact's lookup key, against fake
 * device contacts seeded with one contact whose phone list contains an exact duplicate. Tests read
 * each row's binding from the RecyclerView child's tag to check the listing, a row tap that calls,
 * and a message-icon tap that texts. They also cover the permission flows: READ_CONTACTS is
 * requested with code 0 before anything loads, and CALL_PHONE with code 1 before a call. Each
 * closing case checks the latest toast text and that the activity is finishing.
 */
package tma.contactwidgetresizable2.quickbadge;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import devicecontacts.DeviceContactsProvider;
import tma.contactwidgetresizable2.AppHost;
import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.binding.QuickBadgeItemBinding;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickContactBadgeActivityTest {
    /**
     * One-element result arrays handed to onRequestPermissionsResult to stand for the user's
     * answer.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    private DeviceContactsProvider contacts;
    private long ada;

    @Before
    public void seed() {
        contacts = AppHost.contacts();
        ada = contacts.addContact("Ada", false, null);
        // Mobile "111" is added twice, so the list must collapse it to a single row. Work "111"
        // stays as its own row because its type differs, and "222" shows its custom label "Boat".
        contacts.addPhone(ada, "111", Phone.TYPE_MOBILE, null);
        contacts.addPhone(ada, "111", Phone.TYPE_MOBILE, null);
        contacts.addPhone(ada, "111", Phone.TYPE_WORK, null);
        contacts.addPhone(ada, "222", Phone.TYPE_CUSTOM, "Boat");
    }

    /** Opens the badge as WidgetClickService does. */
    private static QuickContactBadgeActivity start(long contactId) {
        Intent intent = new Intent(AppHost.app(), QuickContactBadgeActivity.class)
                .putExtra("tma.contactwidgetresizable2.LOOKUP_KEY", DeviceContactsProvider.lookupKey(contactId));
        QuickContactBadgeActivity activity = Robolectric.buildActivity(QuickContactBadgeActivity.class, intent).setup().get();
        // Lets the contact load posted during setup finish before rows are read.
        AppHost.settle();
        return activity;
    }

    private static List<QuickBadgeItemBinding> rows(QuickContactBadgeActivity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<QuickBadgeItemBinding> rows = new ArrayList<>();
        // Only the children currently attached to the RecyclerView are visited, each read back
        // through the binding kept in its tag.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add((QuickBadgeItemBinding) recycler.getChildAt(i).getTag());
        }
        return rows;
    }

    private static List<String> texts(QuickContactBadgeActivity activity) {
        List<String> texts = new ArrayList<>();
        for (QuickBadgeItemBinding row : rows(activity)) {
            texts.add(row.numberText.getText() + " " + row.nameText.getText());
        }
        // Natural-order sorting keeps the assertions independent of adapter order.
        texts.sort(null);
        return texts;
    }

    private static void assertClosedWith(QuickContactBadgeActivity activity, int toast) {
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsEachNumberAndLabelOnce() {
        AppHost.grant(Manifest.permission.READ_CONTACTS);
        assertEquals(asList("111 Mobile", "111 Work", "222 Boat"), texts(start(ada)));
    }

    @Test
    public void aRowCallsItsNumberAndItsIconMessagesIt() {
        AppHost.grantAll();
        QuickContactBadgeActivity activity = start(ada);
        QuickBadgeItemBinding row = rows(activity).get(0);
        // With every permission granted, a row tap starts the call at once and closes the badge.
        row.getRoot().performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + row.numberText.getText(), call.getDataString());
        assertTrue(activity.isFinishing());

        // A fresh activity is needed because the first one is already finishing.
        activity = start(ada);
        row = rows(activity).get(2);
        row.messageIcon.performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + row.numberText.getText(), sms.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aContactWithoutNumbersToastsAndCloses() {
        AppHost.grant(Manifest.permission.READ_CONTACTS);
        // A contact with no phones gets the no_numbers toast and closes.
        assertClosedWith(start(contacts.addContact("Bob", false, null)), R.string.no_numbers);
    }

    @Test
    public void withoutReadContactsItAsksThenLoadsOrCloses() {
        String[] read = {Manifest.permission.READ_CONTACTS};
        // Nothing has been granted yet, so the activity asks for READ_CONTACTS with code 0 and
        // shows no rows.
        QuickContactBadgeActivity activity = start(ada);
        assertEquals(read[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(rows(activity).isEmpty());
        // The grant must be in place before the result arrives, since the reload reads contacts;
        // settle then lets the three rows appear.
        AppHost.grant(read);
        activity.onRequestPermissionsResult(0, read, GRANTED);
        AppHost.settle();
        assertEquals(3, texts(activity).size());

        activity = start(ada);
        activity.onRequestPermissionsResult(0, read, DENIED);
        assertClosedWith(activity, R.string.missing_required_permission);
    }

    @Test
    public void withoutCallPhoneItAsksThenCallsOnceOrCloses() {
        AppHost.grant(Manifest.permission.READ_CONTACTS);
        String[] callPhone = {Manifest.permission.CALL_PHONE};
        QuickContactBadgeActivity activity = start(ada);
        ShadowActivity shadow = shadowOf(activity);
        QuickBadgeItemBinding row = rows(activity).get(1);
        // Without CALL_PHONE the tap asks for it and the activity stays open.
        row.getRoot().performClick();
        assertFalse(activity.isFinishing());
        assertEquals(callPhone[0], shadow.getLastRequestedPermission().requestedPermissions[0]);
        // Clearing earlier starts means the next check sees only the call made after the grant.
        shadow.clearNextStartedActivities();
        AppHost.grant(callPhone);
        activity.onRequestPermissionsResult(1, callPhone, GRANTED);
        assertEquals("tel:" + row.numberText.getText(), shadow.getNextStartedActivity().getDataString());
        // The grant starts exactly one call.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(activity.isFinishing());

        // Revokes the CALL_PHONE grant from the first half, so the new activity has to ask again.
        shadowOf(AppHost.app()).denyPermissions(callPhone);
        activity = start(ada);
        rows(activity).get(0).getRoot().performClick();
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(1, callPhone, DENIED);
        // After a refusal no call is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertClosedWith(activity, R.string.missing_required_permission);
    }
}
