/*
 * Creates and upgrades the SQLite file behind ContactsWidgetProvider. onCreate() builds both
 * tables at schema version 2. The settings table holds display options keyed by appwidget_id, and
 * contacts_data holds the contacts placed on widgets, with their order, quick action and phone.
 * onUpgrade() adds the five option columns to settings so that an older file ends up with the same
 * option columns as a new one.
 */
package tma.contactwidgetresizable2.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ContactsDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade() the next time the file is
     * opened.
     */
    private static final int SCHEMA_VERSION = 2;
    private static final String DATABASE_NAME = "contacts_widget.db";
    static final String TABLE_THEME = "settings";
    static final String TABLE_DATA = "contacts_data";

    public ContactsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Theme table
        db.execSQL("CREATE TABLE "
                + TABLE_THEME + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "appwidget_id" + " INTEGER NOT NULL, "
                + "provider" + " INTEGER NOT NULL, "
                + "name_visibility" + " INTEGER NOT NULL, "
                + "font_size" + " INTEGER NOT NULL, "
                + "quick_icon_vis" + " INTEGER NOT NULL, "
                + "settings" + " INTEGER NOT NULL, "
                + "settings_icon_color" + " INTEGER NOT NULL, "
                + "res" + " INTEGER NOT NULL "
                + ");");

        //contacts_data table
        db.execSQL("CREATE TABLE "
                + TABLE_DATA + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "lookup_uri" + " TEXT NOT NULL, "
                + "appwidget_id" + " INTEGER NOT NULL, "
                + "quick_action" + " INTEGER NOT  NULL, "
                + "phone_number" + " TEXT NOT NULL, "
                + "contacts_order" + " INTEGER NOT NULL "
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls onUpgrade() only for a higher version, so this test holds on
        // every call and the columns are added for any older file.
        if (newVersion > oldVersion) {

            // SQLite accepts a NOT NULL column added to an existing table only if it has a
            // default, which each existing row then takes; for example, font_size becomes 14 in
            // old rows.
            db.execSQL("ALTER TABLE " +
                    TABLE_THEME +
                    " ADD COLUMN " +
                    "name_visibility" +
                    " INTEGER NOT NULL DEFAULT 0");

            db.execSQL("ALTER TABLE " +
                    TABLE_THEME +
                    " ADD COLUMN " +
                    "font_size" +
                    " INTEGER NOT NULL DEFAULT 14");

            db.execSQL("ALTER TABLE " +
                    TABLE_THEME +
                    " ADD COLUMN " +
                    "quick_icon_vis" +
                    " INTEGER NOT NULL DEFAULT 0");

            db.execSQL("ALTER TABLE " +
                    TABLE_THEME +
                    " ADD COLUMN " +
                    "settings" +
                    " INTEGER NOT NULL DEFAULT 1");

            db.execSQL("ALTER TABLE " +
                    TABLE_THEME +
                    " ADD COLUMN " +
                    "settings_icon_color" +
                    " INTEGER NOT NULL DEFAULT 0");

        }
    }
}
