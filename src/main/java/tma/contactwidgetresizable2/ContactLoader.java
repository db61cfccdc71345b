/*
 * Turns a widget's stored rows into ContactData entries. load runs one query on the widget's own
 * table, filtered by appwidget_id and sorted by contacts_order. For each row it runs a second
 * query on the stored lookup URI to copy the name, photo, lookup key and contact URI. The static
 * helpers wrap load for callers that want a ContactDataList or only the first entry.
 */
package tma.contactwidgetresizable2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

import tma.contactwidgetresizable2.model.ContactData;
import tma.contactwidgetresizable2.model.ContactDataList;
import tma.contactwidgetresizable2.provider.WidgetContract;

/**
 * Reads a widget's contact rows in their order and fills each from the contacts provider. A row
 * whose contact is gone stays, without label or photo.
 */
public class ContactLoader {
    /**
     * The getters in load read by position, so this order must stay in step with them: 0 row id, 1
     * lookup URI, 2 quick action, 3 phone id, 4 order.
     */
    private static final String[] DATA_COLUMNS = {
            "_id", "lookup_uri", "quick_action", "phone_number", "contacts_order"
    };

    private final ContentResolver resolver;
    private final int appWidgetId;

    private ContactLoader(ContentResolver resolver, int appWidgetId) {
        this.resolver = resolver;
        this.appWidgetId = appWidgetId;
    }

    public static ContactLoader forWidget(ContentResolver resolver, int appWidgetId) {
        return new ContactLoader(resolver, appWidgetId);
    }

    /**
     * The list's size is passed as the count next to the list itself.
     */
    public static ContactDataList loadContactData(ContentResolver resolver, int appWidgetId) {
        ArrayList<ContactData> items = forWidget(resolver, appWidgetId).load();
        return new ContactDataList(items, items.size());
    }

    /**
     * The widget's first contact, or an empty one when it has none.
     */
    public static ContactData loadContact(ContentResolver resolver, int appWidgetId) {
        ArrayList<ContactData> items = forWidget(resolver, appWidgetId).load();
        // With no rows, an empty ContactData is returned rather than null.
        return items.isEmpty() ? new ContactData() : items.get(0);
    }

    public ArrayList<ContactData> load() {
        ArrayList<ContactData> contacts = new ArrayList<>();
        // The widget id is bound as a selection argument, and rows come back with order 0 first,
        // then 1, 2 and so on.
        Cursor rows = resolver.query(WidgetContract.ContactsDataContract.contentUri, DATA_COLUMNS,
                "appwidget_id=?", new String[]{String.valueOf(appWidgetId)}, "contacts_order ASC");
        // A null cursor leaves the list empty.
        if (rows != null) {
            try {
                while (rows.moveToNext()) {
                    ContactData contact = new ContactData();
                    contact.setRowId(rows.getLong(0));
                    contact.setLookupUri(Uri.parse(rows.getString(1)));
                    contact.setQuickAction(rows.getInt(2));
                    // phone_number holds a phone row id as text, which is kept as the entry's
                    // phone id.
                    contact.setPhoneId(rows.getString(3));
                    contact.setOrder(rows.getLong(4));
                    // This is one extra provider query per row, run on the caller's thread.
                    fillFromContacts(contact);
                    contacts.add(contact);
                }
            } finally {
                // The cursor is closed even if a getter or the contacts lookup throws.
                rows.close();
            }
        }
        return contacts;
    }

    /**
     * Fills the entry as WidgetConfigurationActivity.handlePickedContact does for a picked one.
     */
    private void fillFromContacts(ContactData contact) {
        // Columns are read by position in CONTACT_PROJECTION: 0 name, 1 photo URI, 2 lookup key, 3
        // contact id.
        Cursor cursor = resolver.query(contact.getLookupUri(), FormTypes.CONTACT_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    contact.setLabel(cursor.getString(0));
                    // A contact without a photo keeps a null photo URI instead of having null
                    // parsed.
                    contact.setPhotoUri(cursor.isNull(1) ? null : Uri.parse(cursor.getString(1)));
                    contact.setLookupKey(cursor.getString(2));
                    // A contact id of 42 gives the contacts content URI with /42 appended.
                    contact.setContactUri(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                            String.valueOf(cursor.getLong(3))));
                }
            } finally {
                cursor.close();
            }
        }
    }
}
