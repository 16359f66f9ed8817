/*
 * Static helpers that move media between the forms the app needs: a bitmap saved as a JPEG temp
 * file, a uri turned into a filesystem path, and image or video uris turned into thumbnail
 * bitmaps. Each helper returns null instead of throwing when its input can't be read or written,
 * and logs IO failures under one tag. createVideoThumb builds on getRealPathFromURI, so a video
 * uri that maps to no path gives no thumbnail.
 */
package net.renvivex.android.anaara.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaUtils {

    /**
     * Log tag shared by every failure message in this class.
     */
    private static final String TAG = "MediaUtils";

    /**
     * Writes the bitmap as a JPEG into the cache directory. Null when it cannot be written.
     */
    public static File getFileFromBitmap(Context context, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            // createTempFile puts a unique run of characters between the prefix and the suffix, so
            // each call gets a new file in the cache directory and never reuses an earlier one;
            // the caller owns the returned file.
            File file = File.createTempFile("image", ".jpg", context.getCacheDir());
            out = new FileOutputStream(file);
            // Quality 90 on the 0 to 100 JPEG scale; compress reports false rather than throwing
            // when it cannot encode, and that case also returns null.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "Could not write the image: " + e.getMessage());
            return null;
        } finally {
            // out stays null when createTempFile or the stream constructor threw, so only a stream
            // that was opened gets closed; a failed close is logged and the result already chosen
            // still stands.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * The file path of a file uri, or the media store's DATA column of a content uri. Null when the
     * uri has no path there.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // A file-scheme uri already carries the path, so no query is made; every other scheme goes
        // through the content resolver.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // query gives null when no provider can serve the uri, which is checked next.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // getColumnIndex gives -1 when the provider offers no DATA column, and moveToFirst is
            // false for an empty result; only the first row is read.
            if (columnIndex != -1 && cursor.moveToFirst()) {
                return cursor.getString(columnIndex);
            }
            return null;
        } finally {
            // Runs on every exit, including the early returns above, so the cursor is never left
            // open.
            cursor.close();
        }
    }

    /**
     * The image scaled and cropped to width x height, or null when it cannot be read.
     */
    public static Bitmap createImageThumb(Context context, Uri uri, int width, int height) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            // extractThumbnail scales the image to cover the target box and crops the centre, e.g.
            // a 400x200 image asked for 100x100 becomes 200x100, of which the middle 100x100 is
            // kept.
            return ThumbnailUtils.extractThumbnail(bitmap, width, height);
        } catch (IOException e) {
            Log.e(TAG, "Could not read the image: " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * A frame of the video, kind being MediaStore.Video.Thumbnails.MINI_KIND or MICRO_KIND. Null
     * when the video has no file path or no frame can be read.
     */
    public static Bitmap createVideoThumb(Context context, Uri uri, int kind) {
        String path = getRealPathFromURI(context, uri);
        if (path == null) {
            return null;
        }
        return ThumbnailUtils.createVideoThumbnail(path, kind);
    }
}
