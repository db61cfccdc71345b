/*
 * Supplies the list items for one home-screen widget instance. Each refresh reads that widget's
 * theme row from the widget content provider, loads its contacts, and sizes a photo cache and a
 * default avatar from the stored resolution. A widget that still has old per-widget
 * SharedPreferences first has its theme and contacts written into the provider and the preferences
 * file removed, and then loads as usual. getViewAt turns each ContactData into either a contact
 * tile or, when its row id is -1, a settings tile, attaching fill-in intents that the widget's
 * click template completes. The fields set during onDataSetChanged are the shared state that
 * getViewAt, getLoadingView and getItemId read.
 */
package tma.contactwidgetresizable2.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.File;
import java.util.ArrayList;

import tma.contactwidgetresizable2.ContactLoader;
import tma.contactwidgetresizable2.FormTypes;
import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.WidgetUtils;
import tma.contactwidgetresizable2.model.ContactData;
import tma.contactwidgetresizable2.model.ContactDataList;
import tma.contactwidgetresizable2.model.WidgetOptions;
import tma.contactwidgetresizable2.provider.WidgetContract;
import tma.contactwidgetresizable2.ui.PermissionActivity;
import tma.contactwidgetresizable2.utils.ContactPhotoCache;
import tma.contactwidgetresizable2.utils.PersonIconDrawable;

class ContactRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private final int appWidgetId;
    private ContactPhotoCache avatarCache;
    /**
     * Holds one placeholder entry; displayedContacts points here until a theme row is found, so a
     * widget with no stored configuration still shows one item.
     */
    private final ArrayList<ContactData> contacts = new ArrayList<>();
    /**
     * Replaced by the loader's list when a theme row exists and contacts permission is granted;
     * with the settings tile visible, that tile is appended as the last entry.
     */
    private ArrayList<ContactData> displayedContacts = new ArrayList<>();
    private WidgetOptions settings;

    /**
     * Stays true unless the latest refresh found a theme row, and is passed to the settings tile's
     * click extras.
     */
    private boolean freshConfig;

    /**
     * Set from theme column 7 or during migration, and sent both to PermissionActivity and in the
     * settings tile's extras; 2 is used until one of those sets it.
     */
    private int providerType = 2;

    /**
     * Square bitmap maxRes pixels wide, created only after a theme row is read; it is null before
     * that, and both the loading view and tiles without a photo use it.
     */
    private Bitmap defaultAvatar;

    public ContactRemoteViewsFactory(Context context, Intent intent) {
        this.context = context.getApplicationContext();
        // Falls back to INVALID_APPWIDGET_ID when the extra is missing, and then every provider
        // query in this class matches that id.
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        //just a placeholder until contacts are loaded
        contacts.add(new ContactData());

        // Default options used until a theme row supplies the real ones.
        settings = new WidgetOptions();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // The reset runs on every refresh so that, if the theme row has disappeared, the widget
        // falls back to the placeholder instead of keeping stale contacts.
        displayedContacts = contacts;
        freshConfig = true;
        //first, check if old preferences exist, if so, migrate them into the database
        SharedPreferences prefs = context.getSharedPreferences(String.valueOf(appWidgetId), Context.MODE_PRIVATE);
        // A missing key reads as 10 and means nothing to migrate; any other stored value, for
        // example 9, sends the widget through migratePreferences, which then loads the contacts
        // itself.
        int version = prefs.getInt("version", 10);
        if (version != 10) {
            migratePreferences(prefs);
        } else {
            //load contacts as normal
            loadContacts();
        }
    }

    private void loadContacts() {
        // The content provider is queried under the app's own identity rather than the binder
        // caller's; restoring the identity in the finally block keeps this even when a query
        // throws.
        long token = Binder.clearCallingIdentity();
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] args = {String.valueOf(appWidgetId)};
            Cursor theme = resolver.query(WidgetContract.ThemeContract.themeUri,
                    FormTypes.THEME_PROJECTION,
                    "appwidget_id=?",
                    args,
                    null,
                    null);
            if (theme != null) {
                try {
                    if (theme.moveToFirst()) {
                        freshConfig = false;
                        // Columns 6 and 7 are read by position in FormTypes.THEME_PROJECTION.
                        // Reordering that projection changes what these read.
                        int maxRes = theme.getInt(6);
                        providerType = theme.getInt(7);
                        settings = new WidgetOptions(theme);
                        // Without contacts permission the cache is dropped, so every tile uses the
                        // default avatar, and PermissionActivity is started in a new task because
                        // this context is not an Activity.
                        if (WidgetUtils.hasContactsPermission(context)) {
                            ContactDataList dataList = ContactLoader.loadContactData(resolver, appWidgetId);
                            displayedContacts = dataList.getItems();
                            if (settings.isSettingsTileVisible()) {
                                displayedContacts.add(new ContactData());
                            }
                            // The cache is sized from the loader's count, which does not include
                            // the appended settings tile; a count of 0 leaves no cache, and
                            // getViewAt then uses the default avatar.
                            int maxContacts = dataList.getCount();
                            if (maxContacts > 0) {
                                avatarCache = new ContactPhotoCache(context, maxContacts, maxRes);
                            } else {
                                avatarCache = null;
                            }
                        } else {
                            avatarCache = null;
                            //launch the permission activity
                            Intent intent = new Intent(context, PermissionActivity.class);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            intent.putExtra("tma.contactwidgetresizable2.PROVIDER", providerType);
                            intent.putExtra("tma.contactwidgetresizable2.PERMISSION", 0);
                            intent.putExtra("tma.contactwidgetresizable2.PERMISSION_TYPE", 1);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        }
                        //create our default avatar bitmap
                        this.defaultAvatar = createDefaultAvatar(maxRes);
                    }
                } finally {
                    theme.close();
                }
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the cached photos; a later refresh builds a new cache.
        if (avatarCache != null) {
            avatarCache.clearCache();
            avatarCache = null;
        }
    }

    private void migratePreferences(SharedPreferences prefs) {
        // Each migrated contact gets a sort key 1048576 above the previous one, so three entries
        // get 0, 1048576 and 2097152.
        int order = 0;
        //check the appWidgetManager information for the widget provider
        int provider = WidgetUtils.getProviderType(context, appWidgetId);
        //store in our database
        providerType = provider;
        ContentValues theme = new ContentValues();
        theme.put("appwidget_id", appWidgetId);
        theme.put("provider", provider);
        // A missing "res" preference gives tiles 300 pixels wide.
        theme.put("res", prefs.getInt("res", 300));
        // The other columns take the defaults that ContactsDbHelper.onUpgrade gives a version 1 row.
        theme.put("name_visibility", 0);
        theme.put("font_size", 14);
        theme.put("quick_icon_vis", 0);
        theme.put("settings", 1);
        theme.put("settings_icon_color", 0);
        //clear the caller's identity while writing to the provider
        long token = Binder.clearCallingIdentity();
        try {
            ContentResolver resolver = context.getContentResolver();
            resolver.insert(WidgetContract.ThemeContract.themeUri, theme);
            //load contact data
            String data = prefs.getString("data", "");
            // Entries are split on "<~>", and each entry's fields on "<#>" in the order lookup
            // uri, quick action, phone number. An empty string holds no entry, and a missing
            // number is stored as "-1".
            String[] stringEntries = data.isEmpty() ? new String[0] : data.split("<~>");
            // Example: "a<#>1<~>b" gives two rows, "a" with quick action "1" and phone "-1", and
            // "b" with quick action 0 and phone "-1".
            int contactCount = stringEntries.length;
            if (contactCount > 0) {
                ContentValues[] contacts = new ContentValues[contactCount];
                for (int i = 0; i < contactCount; i++) {
                    String entry = stringEntries[i];
                    String[] contactValues = entry.split("<#>");
                    int values = contactValues.length;
                    if (values > 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("appwidget_id", appWidgetId);
                        cv.put("lookup_uri", contactValues[0]);
                        if (values > 1) {
                            cv.put("quick_action", contactValues[1]);
                            cv.put("phone_number", values > 2 ? contactValues[2] : "-1");
                        } else {
                            cv.put("quick_action", 0);
                            cv.put("phone_number", "-1");
                        }
                        cv.put("contacts_order", order);
                        order += 1048576;
                        contacts[i] = cv;
                    }
                }
                if (contacts.length > 0) {
                    resolver.bulkInsert(WidgetContract.ContactsDataContract.contentUri, contacts);
                }
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }
        //flush the preferences and delete the file
        String prefLocation = context.getFilesDir().getParent() + "/shared_prefs/";
        // commit writes synchronously before the file is removed; with the "version" key gone, the
        // next refresh reads the default 10 and does not migrate again.
        prefs.edit().clear().commit();
        // The file name is the widget id, matching the name passed to getSharedPreferences in
        // onDataSetChanged.
        prefLocation += String.valueOf(appWidgetId) + ".xml";
        File deleted = new File(prefLocation);
        deleted.delete();
        //load new settings from database
        loadContacts();
    }

    @Override
    public int getCount() {
        return (displayedContacts == null) ? 0 : displayedContacts.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Positions past the current list, which can shrink between refreshes, get the loading
        // view instead of throwing.
        if (position >= getCount()) {
            return getLoadingView();
        } else {
            ContactData contact = displayedContacts.get(position);
            // A row id of -1 marks the settings tile, including the placeholder; every other id is
            // a stored contact.
            if (contact.getRowId() != -1) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_contact_item);
                Bitmap avatar = (avatarCache == null) ? null : avatarCache.getContactPhoto(contact);
                // With a photo, the name follows the name-visibility option; without one, the
                // default avatar is shown and the name is always visible.
                if (avatar != null) {
                    rv.setImageViewBitmap(R.id.contact_image, avatar);
                    if (settings.isNameVisible()) {
                        rv.setViewVisibility(R.id.contact_name, View.VISIBLE);
                        rv.setTextViewText(R.id.contact_name, contact.getLabel());
                        rv.setFloat(R.id.contact_name, "setTextSize", settings.getFontSize());
                    } else {
                        rv.setViewVisibility(R.id.contact_name, View.GONE);
                    }
                } else {
                    rv.setImageViewBitmap(R.id.contact_image, defaultAvatar);
                    rv.setViewVisibility(R.id.contact_name, View.VISIBLE);
                    rv.setTextViewText(R.id.contact_name, contact.getLabel());
                    rv.setFloat(R.id.contact_name, "setTextSize", settings.getFontSize());
                }
                // Quick action 1 shows the phone icon and any other non-zero value shows the
                // message icon; 0 or the hide option removes the icon.
                if (contact.getQuickAction() != 0 && !settings.isQuickIconHidden()) {
                    rv.setViewVisibility(R.id.contact_quick_action, View.VISIBLE);
                    rv.setImageViewResource(R.id.contact_quick_action,
                            contact.getQuickAction() == 1 ?
                                    R.drawable.ic_phone_white_24dp :
                                    R.drawable.ic_message_white_24dp);
                } else {
                    rv.setViewVisibility(R.id.contact_quick_action, View.GONE);
                }
                // These extras are merged into the CONTACT_CLICK template that
                // ContactWidgetProvider.updateWidget sets on the grid, and onReceive passes them
                // on to WidgetClickService.
                Bundle extras = new Bundle();
                extras.putInt("tma.contactwidgetresizable2.QUICK_ACTION", contact.getQuickAction());
                extras.putString("tma.contactwidgetresizable2.LOOKUP_URI", contact.getLookupUri().toString());
                extras.putString("tma.contactwidgetresizable2.PHONE_ID", contact.getPhoneId());
                Intent fillIntent = new Intent();
                fillIntent.putExtras(extras);
                rv.setOnClickFillInIntent(R.id.contact, fillIntent);
                return rv;
            } else {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_settings_item_layout);
                rv.setImageViewResource(R.id.settings, settings.isSettingsIconBlack() ?
                        R.drawable.ic_settings_black_48dp :
                        R.drawable.ic_settings_white_48dp);
                Bundle extras = new Bundle();
                // Quick action 4 marks a settings-tile click, which also carries the widget id,
                // provider type and freshConfig.
                extras.putInt("tma.contactwidgetresizable2.QUICK_ACTION", 4);
                extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                extras.putInt("tma.contactwidgetresizable2.PROVIDER", providerType);
                extras.putBoolean("tma.contactwidgetresizable2.FRESH_CONFIG", freshConfig);
                Intent fillIntent = new Intent();
                fillIntent.putExtras(extras);
                rv.setOnClickFillInIntent(R.id.settings, fillIntent);
                return rv;
            }
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
        // Before the first theme row is read, defaultAvatar is still null here.
        rv.setImageViewBitmap(R.id.loading_image, defaultAvatar);
        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // The contact tile and the settings tile use different layouts.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the database row ids, and -1 is returned for an out-of-range position.
        return (position >= getCount()) ? -1 : displayedContacts.get(position).getRowId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private Bitmap createDefaultAvatar(int size) {
        PersonIconDrawable defAvatar = new PersonIconDrawable(context);
        // size must be positive, because Bitmap.createBitmap rejects a zero or negative width or
        // height.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        defAvatar.setBounds(0, 0, size, size);
        defAvatar.draw(new Canvas(bmp));
        return bmp;
    }
}
