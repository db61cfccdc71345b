/*
 * Asks for one runtime permission on behalf of widget code, then replays the widget action that
 * needed it. The PERMISSION_TYPE extra chooses between the contacts and call permissions. After a
 * contacts grant, the PERMISSION extra chooses between redrawing a widget and starting
 * WidgetClickService, while a call grant always starts the service. The launching intent is kept
 * in a field because the result callback reads its extras. Each grant or denial for the two known
 * codes ends with finish.
 */
package tma.contactwidgetresizable2.ui;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.appwidget.ContactWidgetProvider;
import tma.contactwidgetresizable2.appwidget.WidgetClickService;

public class PermissionActivity extends AppCompatActivity {
    /**
     * Serves both as the PERMISSION_TYPE extra value and as the request code, so the result switch
     * matches what onCreate requested.
     */
    private static final int CONTACTS_PERMISSION = 1;
    private static final int CALL_PERMISSION = 2;
    /**
     * The launching intent, kept so that onRequestPermissionsResult can read its extras and pass
     * them on to the service.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        switch (intent.getIntExtra("tma.contactwidgetresizable2.PERMISSION_TYPE", -1)) {
            case CONTACTS_PERMISSION:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION);
                break;

            case CALL_PERMISSION:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION);
                break;

            default:
                // A missing type reads as -1, and it fails here just like any other value that
                // matches no case.
                throw new UnsupportedOperationException("Invalid permission request type: "
                        + intent.getIntExtra("tma.contactwidgetresizable2.PERMISSION_TYPE", -1));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTACTS_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Source 0 redraws one widget from its id and provider extras, each -1 if
                    // absent; source 1 replays the click through the service.
                    switch (intent.getIntExtra("tma.contactwidgetresizable2.PERMISSION", -1)) {
                        case 0:
                            Context context = getApplicationContext();
                            ContactWidgetProvider.updateWidget(context,
                                    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1),
                                    AppWidgetManager.getInstance(context),
                                    intent.getIntExtra("tma.contactwidgetresizable2.PROVIDER", -1));
                            finish();
                            break;

                        case 1:
                            startWidgetClickService();
                            finish();
                            break;

                        default:
                            throw new UnsupportedOperationException("Invalid permission request source: "
                                    + intent.getIntExtra("tma.contactwidgetresizable2.PERMISSION", -1));
                    }
                } else {
                    Toast.makeText(this, R.string.missing_required_permission, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
                break;

            case CALL_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startWidgetClickService();
                    finish();
                } else {
                    Toast.makeText(this, R.string.missing_required_permission, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
                break;

            // Other request codes go to the superclass and leave the activity open.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void startWidgetClickService() {
        Intent clickIntent = new Intent(this, WidgetClickService.class);
        clickIntent.setAction("tma.contactwidgetresizable2.CONTACT_CLICK");
        // Copies every extra of the launching intent, so the service sees the same extras the
        // original request carried.
        clickIntent.putExtras(intent);
        startService(clickIntent);
    }
}
