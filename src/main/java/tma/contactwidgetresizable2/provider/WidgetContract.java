/*
 * Builds the content URIs that ContactsWidgetProvider matches. The base URI must carry the same
 * authority string as buildUriMatcher(), and the two nested classes append the theme and
 * contacts_data paths. Each build method appends a row id; for example, buildContactUri(12) ends
 * in contacts_data/12, which the provider matches as a single row.
 */
package tma.contactwidgetresizable2.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

@SuppressWarnings("unused")
public class WidgetContract {

    private static final Uri baseUri = Uri.parse("content://tma.contactwidgetresizable2.provider");

    public static final class ThemeContract implements BaseColumns {
        public static final Uri themeUri = baseUri.buildUpon().appendPath("theme").build();

        public static Uri buildThemeUri(long id) {
            return ContentUris.withAppendedId(themeUri, id);
        }

    }

    public static final class ContactsDataContract implements BaseColumns {
        public static final Uri contentUri = baseUri.buildUpon().appendPath("contacts_data").build();

        public static Uri buildContactUri(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }
    }
}
