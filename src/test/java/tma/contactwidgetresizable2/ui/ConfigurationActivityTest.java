package tma.contactwidgetresizable2.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tma.contactwidgetresizable2.AppHost;
import tma.contactwidgetresizable2.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    @Test
    public void launcherStartsTheListWithItsEmptyState() throws Exception {
        AppHost.contacts();
        AppHost.grantAll();
        Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        assertEquals(ConfigurationActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(ConfigurationActivity.class, launch).setup().get();
        AppHost.settle();

        Button empty = activity.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycle_view).getVisibility());
    }
}
