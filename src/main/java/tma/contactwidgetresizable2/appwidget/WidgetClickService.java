/*
 * Handles taps on contact widget items off the main thread. Each CONTACT_CLICK intent carries a
 * quick action number, and onHandleIntent dispatches it to a phone call, an SMS, the quick contact
 * card or the widget configuration screen. The call, SMS and quick contact paths first check
 * READ_CONTACTS, and calls also check CALL_PHONE. When a permission is missing, the whole click
 * intent goes to PermissionActivity instead. Numbers are read from the contacts provider by phone
 * data row id, and a missing number falls back to the quick contact path.
 */
package tma.contactwidgetresizable2.appwidget;

import android.Manifest;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.quickbadge.QuickContactBadgeActivity;
import tma.contactwidgetresizable2.ui.ConfigurationActivity;
import tma.contactwidgetresizable2.ui.PermissionActivity;
import tma.contactwidgetresizable2.ui.WidgetConfigurationActivity;

/**
 * IntentService queues incoming intents and runs onHandleIntent for each one in turn on a worker
 * thread, so the contacts queries below stay off the main thread.
 */
public class WidgetClickService extends IntentService {

    /**
     * The name is given to the worker thread that IntentService creates.
     */
    public WidgetClickService() {
        super("WidgetClickService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action = intent.getAction();

        // Any action other than CONTACT_CLICK is ignored without feedback.
        if ("tma.contactwidgetresizable2.CONTACT_CLICK".equals(action)) {
            // A missing QUICK_ACTION extra defaults to 0, which the switch treats as opening the
            // quick contact card.
            final int quickAction = intent.getIntExtra("tma.contactwidgetresizable2.QUICK_ACTION", 0);

            switch (quickAction) {

                case 1:
                    callPhone(intent);
                    break;

                case 0:
                    openQuickContact(intent);
                    break;

                case 2:
                    sendSms(intent);
                    break;

                case 4:
                    openWidgetConfiguration(intent);
                    break;

                // The value 3 and any other unlisted number end here, and the exception is thrown
                // out of onHandleIntent.
                default:
                    throw new UnsupportedOperationException("No quick action: " + quickAction);
            }
        }
    }

    private void openWidgetConfiguration(final Intent intent) {
        final Intent configIntent = new Intent(this, WidgetConfigurationActivity.class);
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK clears
        // any task the activity would join, so the screen opens fresh.
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // pass appWidgetId to configurationActivity
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));

        // When FRESH_CONFIG is true the activity receives the standard configure action; otherwise
        // the intent has no action and carries only the widget id extra.
        if (intent.getBooleanExtra("tma.contactwidgetresizable2.FRESH_CONFIG", false)) {
            configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        }

        startActivity(configIntent);
    }

    private void openQuickContact(final Intent intent) {
        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        // The lookup URI is read before the permission check but is parsed only once READ_CONTACTS
        // is granted.
        final String uriString = intent.getStringExtra("tma.contactwidgetresizable2.LOOKUP_URI");

        if (permission == PackageManager.PERMISSION_GRANTED) {
            final Uri uri = Uri.parse(uriString);
            // An empty result means the resolver returned no cursor or the query matched no row;
            // see lookupKeyFromUri.
            final String lookupKey = this.lookupKeyFromUri(uri);

            if (lookupKey.length() == 0) {
                // The contact can no longer be found:
                // toast and open Configure Activity
                showToast(R.string.missing_contact);

                Intent configIntent = new Intent(this, ConfigurationActivity.class);
                configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(configIntent);
                return;
            }

            final Rect bounds = intent.getSourceBounds();
            // When no activity handles quick contact, the tap falls back to the in-app badge
            // activity, using the lookup key. showQuickContact catches a missing activity itself
            // and only toasts, so the handler is looked up first.
            if (new Intent(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, uri).resolveActivity(getPackageManager()) != null) {
                // MODE_MEDIUM selects the medium card size, the tap's source bounds (which may be
                // null) position the card, and no MIME types are excluded.
                ContactsContract.QuickContact.showQuickContact(this, bounds, uri, ContactsContract.QuickContact.MODE_MEDIUM, null);
            } else {
                this.openQuickContactBadge(lookupKey);
            }
        } else {
            // we request permission
            this.requestPermission(intent, 1);
        }

    }

    /**
     * Passes the lookup key to the in-app badge activity; NEW_TASK is required because the caller
     * is a service.
     */
    private void openQuickContactBadge(final String lookupKey) {
        final Intent intent = new Intent(this, QuickContactBadgeActivity.class);
        intent.putExtra("tma.contactwidgetresizable2.LOOKUP_KEY", lookupKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Queries the given contact URI for its LOOKUP_KEY column and returns the first row's value.
     * It returns the empty string when the resolver gives no cursor or no rows, and the cursor is
     * closed in finally even if reading fails.
     */
    private String lookupKeyFromUri(final Uri uri) {
        final String[] projection = new String[]{
                ContactsContract.Contacts.LOOKUP_KEY
        };

        final ContentResolver resolver = this.getContentResolver();
        final Cursor cursor = resolver.query(uri, projection, null, null, null);
        String string = "";

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    string = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        return string;
    }

    private void sendSms(final Intent intent) {
        // Only READ_CONTACTS is checked here, because handing the number to a messaging app
        // through SENDTO needs no SMS permission of this app's own.
        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            final String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };

            final String phoneId = intent.getStringExtra("tma.contactwidgetresizable2.PHONE_ID");
            // Appending the PHONE_ID extra to the phone data URI addresses a single data row. For
            // example, an id of 42 adds the path segment 42, so the query returns at most that
            // row's number.
            final Uri smsUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneId);

            final ContentResolver resolver = getContentResolver();
            final Cursor cursor = resolver.query(smsUri, projection, null, null, null);

            // When the resolver returns no cursor, the tap does nothing and shows no message.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        final String number = cursor.getString(0);
                        // The smsto scheme with the raw number opens a compose screen addressed to
                        // it. A missing messaging app is caught below and reported by toast
                        // instead of escaping the service.
                        final Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
                        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            startActivity(smsIntent);
                        } catch (ActivityNotFoundException ex) {
                            this.showToast(R.string.missing_app);
                        }
                    } else {
                        // missing phone number !
                        showToast(R.string.missing_number);
                        // open quick contact
                        openQuickContact(intent);
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            this.requestPermission(intent, 1);
        }
    }

    private void callPhone(final Intent intent) {
        // READ_CONTACTS is checked before CALL_PHONE, so when both are missing a type 1 request is
        // made first, and type 2 only on a later tap.
        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            this.requestPermission(intent, 1);
            return;
        }

        final int callPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

        if (callPermission != PackageManager.PERMISSION_GRANTED) {
            // we need to request Manifest.permission.CALL_PHONE
            this.requestPermission(intent, 2);
            return;
        }

        final String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        final String phoneId = intent.getStringExtra("tma.contactwidgetresizable2.PHONE_ID");
        // This is the same single-row lookup as in sendSms: the PHONE_ID extra selects one phone
        // data row.
        final Uri phoneUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneId);

        final ContentResolver resolver = getContentResolver();
        final Cursor cursor = resolver.query(phoneUri, projection, null, null, null);

        // When there is no cursor the tap is dropped silently.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final String number = cursor.getString(0);
                    // ACTION_CALL dials at once with no confirmation screen, which is why
                    // CALL_PHONE had to be granted above.
                    final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        startActivity(callIntent);
                    } catch (ActivityNotFoundException ex) {
                        this.showToast(R.string.missing_app);
                    }
                } else {
                    // With no matching row the user is told, and the contact card opens instead;
                    // that path rechecks READ_CONTACTS itself.
                    this.showToast(R.string.missing_number);
                    this.openQuickContact(intent);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Posts the toast to the main looper so it is created and shown on the UI thread rather than
     * on the service's worker thread.
     */
    private void showToast(final int resId) {
        final Handler handler = new Handler(getMainLooper());

        handler.post(() -> {
            Toast.makeText(WidgetClickService.this, resId, Toast.LENGTH_SHORT).show();
        });
    }


    /**
     * Starts PermissionActivity with every extra of the click intent plus the permission type: 1
     * when READ_CONTACTS is missing, 2 when only CALL_PHONE is. The click intent's action is not
     * copied, only its extras. CLEAR_TASK replaces any task the activity already had.
     */
    private void requestPermission(final Intent intent, final int permissionType) {
        final Intent permissionIntent = new Intent(this, PermissionActivity.class);
        permissionIntent.putExtras(intent);
        permissionIntent.putExtra("tma.contactwidgetresizable2.PERMISSION", 1);
        permissionIntent.putExtra("tma.contactwidgetresizable2.PERMISSION_TYPE", permissionType);
        permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(permissionIntent);
    }

}
