/*
 * Launches the app the way a home screen would, inside a Robolectric test, and prints the view
 * tree it shows. Before launching, the test seeds the contacts provider, grants both permissions
 * and makes AsyncTask run inline. That way anything the first activity loads in the background is
 * already on screen when print walks the decor view. The launch intent comes from the package
 * manager, and activityClass turns its component name back into a class for Robolectric.
 */
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import devicecontacts.DeviceContactsProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start example: plays the launcher's part under Robolectric and prints what the
 * app's first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The device's contacts, seeded with a few people.
        DeviceContactsProvider contacts = Robolectric.setupContentProvider(
                DeviceContactsProvider.class, DeviceContactsProvider.AUTHORITY);
        // The ids returned by addContact tie each phone number and the group membership to its
        // contact.
        long ada = contacts.addContact("Ada Lovelace", true, null);
        contacts.addPhone(ada, "+44 20 7946 0001", Phone.TYPE_MOBILE, null);
        long alan = contacts.addContact("Alan Turing", false, null);
        contacts.addPhone(alan, "+44 20 7946 0002", Phone.TYPE_WORK, null);
        contacts.addMembership(alan, contacts.addGroup("me@example.org", "Friends"));

        // The user grants what the app asks for; background loads run to their end.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_CONTACTS", "android.permission.CALL_PHONE");
        // Runnable::run executes each task on the calling thread; otherwise tasks would wait on an
        // executor and the printed screen could lack the loaded contacts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The launcher starts the MAIN/LAUNCHER activity of the manifest.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // setup() takes the activity through creation and resume, so its layout exists before it
        // is printed.
        Activity screen = Robolectric.buildActivity(activityClass(launch), launch).setup().visible().get();
        // Runs what is posted to the main looper, such as onPostExecute of the inlined tasks,
        // before the tree is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + launch.getComponent().flattenToShortString());
        print(screen.getWindow().getDecorView(), "");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The launch intent names the activity only by class name, while Robolectric needs the
            // class itself.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints each shown view, with the text of those that have one. */
    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView showing Hi prints as TextView "Hi"; views that are not TextViews print only
        // their class name.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
