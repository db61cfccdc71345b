/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which belongs to
 * the phone and not to this app, and which Robolectric lacks. Tests and the README's start
 * example register it with Robolectric.setupContentProvider and seed it through addContact,
 * addPhone, addGroup and addMembership. It keeps its records in SQLite and answers the app's
 * queries with the projection, selection, arguments and sort order that the app passes.
 */
package devicecontacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class DeviceContactsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";

    private static final int CONTACTS = 1;
    private static final int CONTACT_LOOKUP = 2;
    private static final int CONTACT_PHOTO = 3;
    private static final int DATA = 4;
    private static final int PHONE_ID = 5;
    private static final int GROUPS_SUMMARY = 6;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        matcher.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP);
        matcher.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        matcher.addURI(AUTHORITY, "data", DATA);
        matcher.addURI(AUTHORITY, "data/phones/#", PHONE_ID);
        matcher.addURI(AUTHORITY, "groups_summary", GROUPS_SUMMARY);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so seeded records last only as long as this
        // provider instance, unlike the device's stored contacts.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, starred INTEGER NOT NULL DEFAULT 0, photo BLOB)");
                db.execSQL("CREATE TABLE raw_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT)");
                db.execSQL("CREATE TABLE raw_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_name TEXT, account_type TEXT, data_set TEXT, title TEXT,"
                        + " auto_add INTEGER NOT NULL DEFAULT 0, favorites INTEGER NOT NULL DEFAULT 0,"
                        + " deleted INTEGER NOT NULL DEFAULT 0)");
                // Lookup keys here are 'key' plus the id, unlike the device's opaque keys;
                // photo_uri points back to this provider, but with no openFile override, opening
                // it as a stream throws FileNotFoundException.
                db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, starred, 'key' || _id AS lookup,"
                        + " CASE WHEN photo IS NULL THEN NULL ELSE 'content://" + AUTHORITY
                        + "/contacts/' || _id || '/photo' END AS photo_uri, photo AS data15 FROM raw_contacts");
                db.execSQL("CREATE VIEW data AS SELECT d._id AS _id, d.contact_id AS contact_id, mimetype,"
                        + " data1, data2, data3, display_name, starred, lookup, photo_uri"
                        + " FROM raw_data d JOIN contacts c ON c._id = d.contact_id");
                db.execSQL("CREATE VIEW groups_summary AS SELECT g.*, (SELECT COUNT(*) FROM raw_data d"
                        + " WHERE d.mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "'"
                        + " AND d.data1 = g._id) AS summ_count FROM raw_groups g");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The lookup key that this stand-in gives the contact with this id.
     */
    public static String lookupKey(long contactId) {
        return "key" + contactId;
    }

    /**
     * Adds a contact and returns its id. photo may be null.
     */
    public long addContact(String displayName, boolean starred, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put("display_name", displayName);
        values.put("starred", starred ? 1 : 0);
        values.put("photo", photo);
        return helper.getWritableDatabase().insert("raw_contacts", null, values);
    }

    /**
     * Adds a phone row to a contact and returns its row id. type is one of Phone.TYPE_*, and label
     * the custom label that TYPE_CUSTOM shows.
     */
    public long addPhone(long contactId, String number, int type, String label) {
        return addData(contactId, Phone.CONTENT_ITEM_TYPE, number, String.valueOf(type), label);
    }

    /**
     * Adds a group of an account and returns its id.
     */
    public long addGroup(String accountName, String title) {
        ContentValues values = new ContentValues();
        values.put("account_name", accountName);
        values.put("account_type", "local");
        values.put("title", title);
        return helper.getWritableDatabase().insert("raw_groups", null, values);
    }

    /**
     * Makes the contact a member of the group.
     */
    public long addMembership(long contactId, long groupId) {
        return addData(contactId, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId), null, null);
    }

    private long addData(long contactId, String mimetype, String data1, String data2, String data3) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        values.put("data2", data2);
        values.put("data3", data3);
        return helper.getWritableDatabase().insert("raw_data", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (matcher.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT_LOOKUP:
                table = "contacts";
                selection = "lookup=?";
                selectionArgs = new String[]{uri.getPathSegments().get(2)};
                break;
            case CONTACT_PHOTO:
                table = "contacts";
                selection = "_id=?";
                selectionArgs = new String[]{uri.getPathSegments().get(1)};
                break;
            case DATA:
                table = "data";
                break;
            case PHONE_ID:
                table = "data";
                selection = "_id=? AND mimetype=?";
                selectionArgs = new String[]{uri.getLastPathSegment(), Phone.CONTENT_ITEM_TYPE};
                break;
            case GROUPS_SUMMARY:
                table = "groups_summary";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // SQLite here has no LOCALIZED collation: names are ordered without regard to case instead.
        if (sortOrder != null) {
            sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
        }
        return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the real provider reports each URI's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The app never writes contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app never writes contacts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app never writes contacts");
    }
}
