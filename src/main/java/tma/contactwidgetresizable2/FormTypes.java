/*
 * Holds constant column lists that keep the widget's queries and their readers agreed on
 * positions, plus the drawable for each widget form. Readers fetch columns by index, so the order
 * of each array is part of its contract. WIDGET_PROJECTION's five theme columns also open
 * THEME_PROJECTION, so one reader can handle both. DATA_PROJECTION mirrors CONTACT_PROJECTION, so
 * a data row and a contact row are read alike.
 */
package tma.contactwidgetresizable2;

import android.provider.ContactsContract;

/**
 * Column lists shared by the widget's queries, and the picture of each widget form.
 */
public final class FormTypes {

    /**
     * Theme columns in the order WidgetOptions(Cursor) reads them: name, font size, settings tile,
     * settings icon colour, quick-action icon hidden.
     */
    public static final String[] WIDGET_PROJECTION = {
            "name_visibility",
            "font_size",
            "settings",
            "settings_icon_color",
            "quick_icon_vis"
    };

    /**
     * WIDGET_PROJECTION followed by the row id, res (6), provider (7) and appwidget_id (8).
     */
    public static final String[] THEME_PROJECTION = {
            "name_visibility",
            "font_size",
            "settings",
            "settings_icon_color",
            "quick_icon_vis",
            "_id",
            "res",
            "provider",
            "appwidget_id"
    };

    /**
     * Contacts columns: display name, photo URI, lookup key, contact id.
     */
    public static final String[] CONTACT_PROJECTION = {
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts._ID
    };

    /**
     * Contact data columns in the order of CONTACT_PROJECTION, so the lookup key is at 2 and the
     * contact id at 3.
     */
    public static final String[] DATA_PROJECTION = {
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.PHOTO_URI,
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.Data.CONTACT_ID
    };

    /**
     * Phone rows: row id, number, type, custom label.
     */
    public static final String[] PHONE_PROJECTION = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
    };

    /**
     * One picture per widget form, the first being the form in use.
     */
    public static final int[] formImages = {
            R.drawable.form_square,
            R.drawable.form_round,
            R.drawable.form_frame
    };

    /**
     * Not instantiable; only the static arrays are used.
     */
    private FormTypes() {
    }
}
