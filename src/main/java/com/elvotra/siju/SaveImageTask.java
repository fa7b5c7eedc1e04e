/*
 * Background task that stores one image in the directory from StorageUtils.getImagesPath() and
 * reports the outcome in a toast. doInBackground takes the first URI: strings starting with "http"
 * are downloaded through URLConnection, and others are opened through the ContentResolver. Both
 * paths work out a display name, add an extension when the name has no dot, sanitize it, pick a
 * unique file with FileUtils and copy the stream there. onPostExecute receives the saved file
 * name, or null after any exception, and shows the success or failure message.
 */
package com.elvotra.siju;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Saves an image from a URL or a content URI to a file
 */
@Deprecated
class SaveImageTask extends AsyncTask<String, Void, String> {

    /**
     * Column 1 of this projection is DISPLAY_NAME, which queryDisplayName reads.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DISPLAY_NAME
    };

    /**
     * Holds the application context, so the task keeps no reference to the context passed in.
     */
    private final Context appContext;

    public SaveImageTask(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Query the display name of an image.
     */
    private String queryDisplayName(ContentResolver contentResolver, Uri imageUri) {
        // "saved_image" is kept when the query returns no row or a null name.
        String displayName = "saved_image";
        Cursor cursor = contentResolver.query(imageUri, PROJECTION, null, null, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                if (!cursor.isNull(1)) {
                    displayName = cursor.getString(1);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return displayName;
    }

    private String resolveMimeType(ContentResolver contentResolver, Uri imageUri,
                                   String displayName) {
        // The MIME type is looked up only when the name has no dot, because appendExtension
        // ignores it otherwise.
        if (displayName.indexOf('.') == -1) {
            return contentResolver.getType(imageUri);
        } else {
            return null;
        }
    }

    private String saveStreamToFile(String displayName, InputStream source) throws IOException {
        displayName = FileUtils.sanitizeFileName(displayName);

        // Only the file name is returned, not the directory path; if the name already exists, a
        // numbered suffix is added.
        File file = FileUtils.uniqueFile(new File(StorageUtils.getImagesPath()), displayName);
        FileOutputStream target = new FileOutputStream(file);
        try {
            IOUtils.copy(source, target);
            target.flush();
        } finally {
            target.close();
        }

        return file.getName();
    }

    private String appendExtension(String displayName, String mimeType) {
        if (displayName.indexOf('.') == -1) {
            String extension = null;
            if (mimeType != null) {
                extension = FileNameUtils.getExtensionFromMimeType(mimeType);
            }
            // Falls back to "jpeg" when no MIME type is known or the type maps to no extension, so
            // "IMG" becomes "IMG.jpeg".
            if (extension == null) {
                extension = "jpeg";
            }
            displayName = displayName + "." + extension;
        }
        return displayName;
    }

    private String fileNameFromUrl(URL url) {
        String path = url.getPath();
        int pos = path.lastIndexOf("/");
        // Takes the last path segment and URL-decodes it: "/pics/my%20cat.png" gives "my cat.png".
        // An empty path, or one ending in "/", gives "saved_image".
        if (pos != -1 && pos + 1 < path.length()) {
            return Uri.decode(path.substring(pos + 1));
        } else {
            return "saved_image";
        }
    }

    private String contentTypeExtension(URLConnection con, String displayName) {
        if (displayName.indexOf('.') == -1) {
            // When the name from the URL has no extension, the server's Content-Type header serves
            // as the MIME type.
            return con.getContentType();
        } else {
            return null;
        }
    }

    private String downloadImage(String urlString) throws IOException {
        URL url = new URL(urlString);
        URLConnection con = url.openConnection();
        InputStream source = con.getInputStream();
        try {
            String name = fileNameFromUrl(url);
            name = appendExtension(name, contentTypeExtension(con, name));
            return saveStreamToFile(name, source);
        } finally {
            source.close();
        }
    }

    private String loadFromContentUri(String uriString) throws IOException {
        ContentResolver contentResolver = appContext.getContentResolver();
        Uri imageUri = Uri.parse(uriString);

        String displayName = queryDisplayName(contentResolver, imageUri);
        String mimeType = resolveMimeType(contentResolver, imageUri, displayName);

        InputStream source = contentResolver.openInputStream(imageUri);
        try {
            displayName = appendExtension(displayName, mimeType);
            return saveStreamToFile(displayName, source);
        } finally {
            source.close();
        }
    }

    /**
     * @return the saved file name, or null if saving failed
     */
    protected String saveImage(String... uris) {
        // Only the first URI is used, and it is read before the try, so at least one URI must be
        // passed.
        String uri = uris[0];
        try {
            // The "http" prefix also covers https URLs; anything else is parsed as a content URI.
            if (uri.startsWith("http")) {
                return downloadImage(uri);
            } else {
                return loadFromContentUri(uri);
            }
        } catch (Exception e) {
            // Catching Exception also turns runtime errors, such as a SecurityException from the
            // resolver, into the failure toast.
            return null;
        }
    }

    protected void showResult(String fileName) {
        boolean saveFailed = fileName == null;
        String message;
        if (saveFailed) {
            message = appContext.getString(R.string.image_saving_failed);
        } else {
            message = appContext.getString(R.string.image_saved_as, fileName);
        }
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected String doInBackground(String[] uris) {
        return saveImage(uris);
    }

    @Override
    protected void onPostExecute(String fileName) {
        showResult(fileName);
    }
}
