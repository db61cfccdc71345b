package tma.contactwidgetresizable2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

import tma.contactwidgetresizable2.model.ContactData;

/**
 * Handles loading the contact photos, fetching them from cache when possible or contacts database
 * otherwise.
 */
public class ContactPhotoCache {
    private final Context context;
    private final LruCache<String, Bitmap> bitmapCache;
    private final int photoSize;

    /**
     * A cache that holds the contacts photos when they are retrieved for any purpose.
     */
    public ContactPhotoCache(Context context, int maxEntries, int photoSize) {
        this.photoSize = photoSize;
        this.context = context;
        // define the maximum size of the bitmaps themselves, in total bytes, that can be cached
        // based on the incoming maximum number of entries and the size of the photos
        int maxSize = Math.min((this.photoSize * this.photoSize * 4) * maxEntries, 20 * 1024 * 1024);
        bitmapCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Must return bytes to match maxSize, so the limit is a byte budget, not an entry
                // count.
                return getBitmapSize(key, value);
            }

            protected int getBitmapSize(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public void clearCache() {
        bitmapCache.evictAll();
    }

    /**
     * Returns the photo for a contact. If the denotedContact does not have a photo, returns null.
     */
    public Bitmap getContactPhoto(ContactData denotedContact) {

        Bitmap result = null;

        // Contacts without a photo URI return null without touching cache or database.
        if (denotedContact.getPhotoUri() != null) {
            Uri contactUri = denotedContact.getContactUri();
            // Entries are keyed by the contact URI, not the photo URI.
            String contactUriStr = contactUri.toString();

            result = bitmapCache.get(contactUriStr);

            if (result == null) { // not cached yet
                // true asks for the high-resolution photo; null means no photo stream.
                InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true);
                if (is != null) {
                    try {
                        Bitmap temp = BitmapFactory.decodeStream(is);

                        if (temp != null) { //temp can be null
                            // Scaling every photo to photoSize squared keeps entries near the
                            // budgeted size.
                            Bitmap b = Bitmap.createScaledBitmap(temp, this.photoSize, this.photoSize, false);
                            bitmapCache.put(contactUriStr, b);
                            // Read back from the cache: a bitmap larger than the whole budget is
                            // evicted at once, giving null.
                            result = bitmapCache.get(contactUriStr);
                        }
                    } finally {
                        try {
                            // Runs in finally so the stream closes even if decoding throws.
                            is.close();
                        } catch (IOException ignored) {
                            // nothing to do if closing fails
                        }
                    }
                }
            }
        }

        return result;
    }
}
