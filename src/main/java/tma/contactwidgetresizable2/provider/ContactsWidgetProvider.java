/*
 * Exposes the settings and contacts_data tables through content URIs under the provider authority.
 * buildUriMatcher() maps each URI to a table and to either the whole table or a single row. Every
 * operation switches on that code before working on the database opened through ContactsDbHelper.
 * Row URIs replace any caller selection with _id taken from the last path segment. Successful
 * writes notify the content resolver for the URI they were called with, and query() ties its
 * cursor to that URI so that observers see the change.
 */
package tma.contactwidgetresizable2.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsWidgetProvider extends ContentProvider {
    private static final int THEMES = 100;
    private static final int THEMES_ID = 101;
    private static final int DATA = 200;
    private static final int DATA_ID = 201;
    private static final UriMatcher uriMatcher = buildUriMatcher();
    private ContactsDbHelper dbHelper;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "tma.contactwidgetresizable2.provider";

        matcher.addURI(authority, "theme", THEMES);
        // The path "theme" leads to the settings table. The * accepts any segment, but parseId()
        // later parses that segment as a long, so a non-numeric segment such as theme/abc ends in
        // a NumberFormatException.
        matcher.addURI(authority, "theme/*", THEMES_ID);
        matcher.addURI(authority, "contacts_data", DATA);
        matcher.addURI(authority, "contacts_data/*", DATA_ID);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. The file is opened, and created or upgraded, on the first
        // getReadableDatabase() or getWritableDatabase() call.
        dbHelper = new ContactsDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = uriMatcher.match(uri);
        Cursor cur;
        switch (match) {
            case THEMES:
                cur = db.query(ContactsDbHelper.TABLE_THEME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case THEMES_ID:
                // For a row URI such as theme/7, the caller's selection and arguments are dropped
                // and replaced by _id=? with "7".
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cur = db.query(ContactsDbHelper.TABLE_THEME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DATA:
                cur = db.query(ContactsDbHelper.TABLE_DATA, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DATA_ID:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cur = db.query(ContactsDbHelper.TABLE_DATA, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri " + uri);
        }
        // Lets the cursor learn of later notifyChange() calls on this URI made by the write
        // methods.
        cur.setNotificationUri(getContext().getContentResolver(), uri);
        return cur;
    }

    @Override
    public String getType(Uri uri) {
        // The dir types describe a whole table and the item types a single row, one type for each
        // of the four matcher codes.
        switch (uriMatcher.match(uri)) {
            case THEMES:
                return "vnd.android.cursor.dir/tma.contactwidgetresizable2.provider/theme";
            case THEMES_ID:
                return "vnd.android.cursor.item/tma.contactwidgetresizable2.provider/theme";
            case DATA:
                return "vnd.android.cursor.dir/tma.contactwidgetresizable2.provider/contacts_data";
            case DATA_ID:
                return "vnd.android.cursor.item/tma.contactwidgetresizable2.provider/contacts_data";
            default:
                throw new UnsupportedOperationException("Unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        long rowId;
        Uri returnUri;
        // Only whole-table URIs are accepted. Row URIs fall to the default branch and throw
        // SQLException, not the UnsupportedOperationException that query, delete and update use.
        switch (match) {
            case THEMES:
                rowId = db.insert(ContactsDbHelper.TABLE_THEME, null, values);                    //perform work in database
                // SQLiteDatabase.insert() returns -1 on failure, so any value that is not positive
                // is treated as a failed insert.
                if (rowId > 0) {                                                        //check whether the insert succeeded
                    // The new URI appends the row id; for example, row 5 gives the theme URI with
                    // /5 added.
                    returnUri = WidgetContract.ThemeContract.buildThemeUri(rowId);   //if successful then build the row uri
                } else {
                    throw new SQLException("Failed to insert row " + uri);
                }
                break;
            case DATA:
                rowId = db.insert(ContactsDbHelper.TABLE_DATA, null, values);
                if (rowId > 0) {
                    returnUri = WidgetContract.ContactsDataContract.buildContactUri(rowId);
                } else {
                    throw new SQLException("Failed to insert row " + uri);
                }
                break;
            default:
                throw new SQLException("Unknown uri: " + uri);
        }

        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        // Observers of the collection URI are told after each successful insert. A failed insert
        // has already thrown by this point, so no notice is sent for it.
        resolver.notifyChange(uri, null);

        return returnUri;
    }


    /**
     * Only contacts_data supports bulk insert. All rows share one transaction, and rows whose
     * insert returns -1 are skipped and not counted. An empty array returns 0. Observers are
     * notified when at least one row was added.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final int match = uriMatcher.match(uri);
        int returnValue = 0;
        switch (match) {
            case DATA:
                final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                try {
                    db.beginTransaction();
                    // A null array throws inside the try block, is caught, and the call returns 0.
                    for (ContentValues val : values) {
                        long _id = db.insert(ContactsDbHelper.TABLE_DATA, null, val);
                        if (_id > 0) {
                            ++returnValue;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path. Without setTransactionSuccessful(), it rolls back every
                    // insert made in the transaction.
                    db.endTransaction();
                }
                if (returnValue > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            default:
                throw new SQLException("Unknown uri " + uri);
        }
        return returnValue;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDB = this.dbHelper.getWritableDatabase();

        int rowsDeleted;
        switch (uriType) {
            case THEMES:
                // A null selection deletes every row of the table.
                rowsDeleted = sqlDB.delete(ContactsDbHelper.TABLE_THEME, selection, selectionArgs);
                break;
            case THEMES_ID:
                // The row id comes from the URI, so the selection and selectionArgs parameters are
                // ignored here.
                rowsDeleted = sqlDB.delete(ContactsDbHelper.TABLE_THEME, "_id=?", new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;
            case DATA:
                rowsDeleted = sqlDB.delete(ContactsDbHelper.TABLE_DATA, selection, selectionArgs);
                break;
            case DATA_ID:
                rowsDeleted = sqlDB.delete(ContactsDbHelper.TABLE_DATA, "_id=?", new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri " + uri);
        }

        // Observers hear nothing when no row matched.
        if (rowsDeleted > 0) {
            Context context = getContext();
            ContentResolver resolver = context.getContentResolver();
            resolver.notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDB = this.dbHelper.getWritableDatabase();
        int rowsAffected;

        switch (uriType) {
            case THEMES:
                // A null selection updates every row of the table.
                rowsAffected = sqlDB.update(ContactsDbHelper.TABLE_THEME, values, selection, selectionArgs);
                break;
            case THEMES_ID:

                rowsAffected = sqlDB.update(ContactsDbHelper.TABLE_THEME, values, "_id=?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;
            case DATA:
                rowsAffected = sqlDB.update(ContactsDbHelper.TABLE_DATA, values, selection, selectionArgs);
                break;
            case DATA_ID:
                rowsAffected = sqlDB.update(ContactsDbHelper.TABLE_DATA, values, "_id=?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri " + uri);
        }
        // The notice goes to the URI that was passed in, which for a row update is the row URI.
        if (rowsAffected > 0) {
            Context context = getContext();
            ContentResolver resolver = context.getContentResolver();
            resolver.notifyChange(uri, null);
        }
        return rowsAffected;
    }
}
