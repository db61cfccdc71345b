/*
 * Mutable record of one contact placed on a widget, covering its row id, URIs, quick action,
 * chosen phone and position. toContentValues() turns it into a contacts_data row for a given
 * widget id, writing only the columns that table stores.
 */
package tma.contactwidgetresizable2.model;

import android.content.ContentValues;
import android.net.Uri;

public class ContactData {
    /**
     * Starts at -1. toContentValues() never writes it, so the table's AUTOINCREMENT key assigns
     * _id on insert.
     */
    private long rowId = -1;
    private Uri lookupUri;
    private Uri contactUri;
    private String label;
    private int quickAction = 0;
    /**
     * Defaults to "-1" so that phone_number, a NOT NULL column, still gets a value when no phone
     * has been chosen.
     */
    private String phoneId = "-1";
    private long order;
    private Uri photoUri;
    private String lookupKey;

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public Uri getLookupUri() {
        return lookupUri;
    }

    public void setLookupUri(Uri lookupUri) {
        this.lookupUri = lookupUri;
    }

    public Uri getContactUri() {
        return contactUri;
    }

    public void setContactUri(Uri contactUri) {
        this.contactUri = contactUri;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getQuickAction() {
        return quickAction;
    }

    public void setQuickAction(int quickAction) {
        this.quickAction = quickAction;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    /**
     * Keys match the contacts_data columns. rowId, label, contactUri, photoUri and lookupKey are
     * not written.
     */
    public ContentValues toContentValues(int appWidgetId) {
        ContentValues values = new ContentValues();
        values.put("appwidget_id", appWidgetId);
        // String.valueOf keeps a null lookupUri from failing the NOT NULL constraint, because the
        // row then stores the text "null".
        values.put("lookup_uri", String.valueOf(lookupUri));
        values.put("contacts_order", order);
        values.put("quick_action", quickAction);
        values.put("phone_number", phoneId);
        return values;
    }
}
