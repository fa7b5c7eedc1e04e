/*
 * Static helpers that return absolute directory paths, creating each directory on first use. They
 * also map file extensions to the chat message type codes used for attachments, save bitmaps, turn
 * URIs into paths, and open pictures in a viewer. External directories are app-specific; when
 * external storage is unavailable, they fall back to the same name under internal storage. Helpers
 * that take no Context use AppContext.getContext() instead.
 */
package com.elvotra.siju;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Where the app keeps its files (internal and app-specific external storage) and the chat type of each file extension. */
public class StorageUtils {

    private static final String TAG = "StorageUtils";

    /** Chat message types of attachments (ChatMessage.type). */
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_AUDIO = 6;
    public static final int TYPE_FILE = 14;
    public static final int TYPE_CONTACT = 4;

    /**
     * Entries are lower case, and getTypeForExtension lowercases its argument before looking it
     * up.
     */
    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif"));
    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp3", "m4a", "aac", "ogg", "oga", "opus", "amr", "wav", "3ga", "flac"));

    private StorageUtils() {
    }

    /** Directory of the raw RFC 822 copies of stored e-mails. */
    public static String getMessagesDir(Context context) {
        // When a directory cannot be created, ensureDir only logs a warning, so the returned path
        // may not exist.
        return ensureDir(new File(context.getFilesDir(), "messages"));
    }

    /** Directory of downloaded profile pictures. */
    public static String getPicturesPath(Context context) {
        return ensureDir(new File(context.getFilesDir(), "pictures"));
    }

    /** Directory of photos the app writes to share them. */
    public static String getPhotosDirectory(Context context) {
        // The path is getExternalFilesDir(Pictures)/Photos, or filesDir/Pictures/Photos when
        // external storage is unavailable.
        return ensureDir(new File(externalBase(context, Environment.DIRECTORY_PICTURES), "Photos"));
    }

    public static String getAttachmentsDir() {
        // With no Context parameter, this and the following getters resolve storage through
        // AppContext.
        return externalDir("Attachments");
    }

    public static String getAudioDir() {
        return externalDir("Audio");
    }

    public static String getRecordingDirectory() {
        return externalDir("Recordings");
    }

    public static String getImagesPath() {
        return externalDir(Environment.DIRECTORY_PICTURES);
    }

    public static String getVideosPath() {
        return externalDir(Environment.DIRECTORY_MOVIES);
    }

    /** Chat message type for a file extension (without the dot): image, audio, contact (vCard) or plain file. */
    public static int getTypeForExtension(String extension) {
        // Locale.US keeps the lowercasing stable in every locale. For example, "JPG" gives
        // TYPE_IMAGE, "VCF" gives TYPE_CONTACT, and null, "" or "pdf" give TYPE_FILE.
        String ext = extension == null ? "" : extension.toLowerCase(java.util.Locale.US);
        if (IMAGE_EXTENSIONS.contains(ext)) {
            return TYPE_IMAGE;
        }
        if (AUDIO_EXTENSIONS.contains(ext)) {
            return TYPE_AUDIO;
        }
        if (ext.equals("vcf")) {
            return TYPE_CONTACT;
        }
        return TYPE_FILE;
    }

    public static int getAttachmentType(String extension) {
        // Alias of getTypeForExtension.
        return getTypeForExtension(extension);
    }

    /** Directory where a received attachment of the given chat message type is saved. */
    public static String getDirForType(int type) {
        // Only images and audio have their own directories; contacts and every other file go to
        // Attachments.
        switch (type) {
            case TYPE_IMAGE:
                return getImagesPath();
            case TYPE_AUDIO:
                return getAudioDir();
            default:
                return getAttachmentsDir();
        }
    }

    /** Writes the bitmap to path (PNG for a .png path, JPEG otherwise); true when written. */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent directories are created first, and a failure to create them returns false
        // before anything is written.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // Only a .png ending, in any case, selects PNG: "a.PNG" is saved as PNG, while "a.webp" or
        // a path with no extension is saved as JPEG. Bitmap.compress ignores quality for PNG.
        Bitmap.CompressFormat format = path.toLowerCase(java.util.Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The result is whatever compress reports, and try-with-resources closes the stream on
            // every path.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + path, e);
            return false;
        }
    }

    /** Local file path behind a file: or content: URI, or null when there is none. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A URI with no scheme is treated as a plain file path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Only the MediaStore DATA column is asked for. A provider without it gives index -1,
            // so null is returned.
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (RuntimeException e) {
                // Providers can throw, for example a SecurityException, and such failures are
                // logged and end in null.
                Log.w(TAG, "cannot resolve " + uri, e);
            }
        }
        return null;
    }

    /** Shows a picture file in the device's image viewer; a missing file shows nothing. */
    public static void viewPicture(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        try {
            // The authority is the package name plus ".provider", and it must match the app's
            // FileProvider, whose paths must cover the file. Otherwise getUriForFile throws
            // IllegalArgumentException, which is caught below.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            // The read grant lets the viewer app open this content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (!(context instanceof android.app.Activity)) {
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Log.w(TAG, "cannot show " + path, e);
        }
    }

    private static String externalDir(String name) {
        return ensureDir(externalBase(AppContext.getContext(), name));
    }

    private static File externalBase(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        // getExternalFilesDir returns null when shared storage is not available, which selects the
        // internal fallback.
        return dir != null ? dir : new File(context.getFilesDir(), name);
    }

    private static String ensureDir(File dir) {
        // A directory that cannot be created is only logged; the caller still gets its path.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
        }
        return dir.getAbsolutePath();
    }
}
