/*
 * Finds a MIME type for a uri, first from the ContentResolver and then from the file extension in
 * the uri string. It then turns the alias "image/jpg" into "image/jpeg" when the platform map
 * knows the latter. Returns null for a null uri or when neither source gives a type.
 */
package com.elvotra.siju;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

public class MimeTypes {
private static final String TAG = "i";

    @Nullable 
    public static String getMimeType(Context context, Uri uri) {
        String type = null;
        if (uri == null) {
            return null;
        } else {
            type = context.getContentResolver().getType(uri);
        }

        if (type == null) {
            final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // The extension is lowercased before the lookup, so a uri ending in ".JPG" is looked
            // up as "jpg".
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }

        return normalizeMimeType(type);
    }

    @Nullable 
    public static String normalizeMimeType(@Nullable String type) {
        if (type == null) {
            return null;
        }

        switch (type) {
            case "image/jpg": {
                if (MimeTypeMap.getSingleton().hasMimeType("image/jpeg")) {
                    return "image/jpeg";
                } else {
                    // If the map has no "image/jpeg" entry, the alias is returned as it came in.
                    return type;
                }
            }
            default:
                return type;
        }
    }
}
