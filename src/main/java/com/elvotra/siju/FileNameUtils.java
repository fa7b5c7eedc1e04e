/*
 * Pure static helpers for mail parts: a file name's extension, the base type and parameters of a
 * Content-Type or Content-Disposition header, an extension for a MIME type, a depth-first search
 * of a javax.mail part tree, and an icon for a MIME type or extension. getExtensionFromMimeType
 * and getIconRes both reduce their input through getBaseMimeType first, so parameters and case
 * never affect them. The methods whose names end differently (extensionOf, getMimeIconResource,
 * iconForExtension) simply forward to the others.
 */
package com.elvotra.siju;

import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/** File-name, extension and MIME type helpers, and the icon shown for each kind of file. */
public class FileNameUtils {

    /**
     * Consulted before Android's MimeTypeMap; keys must be lower-case base types, as
     * getBaseMimeType produces, and include aliases such as image/jpg and audio/x-wav.
     */
    private static final Map<String, String> MIME_TO_EXTENSION = new HashMap<>();

    static {
        MIME_TO_EXTENSION.put("image/jpeg", "jpg");
        MIME_TO_EXTENSION.put("image/jpg", "jpg");
        MIME_TO_EXTENSION.put("image/png", "png");
        MIME_TO_EXTENSION.put("image/gif", "gif");
        MIME_TO_EXTENSION.put("image/webp", "webp");
        MIME_TO_EXTENSION.put("image/bmp", "bmp");
        MIME_TO_EXTENSION.put("audio/mpeg", "mp3");
        MIME_TO_EXTENSION.put("audio/mp4", "m4a");
        MIME_TO_EXTENSION.put("audio/ogg", "ogg");
        MIME_TO_EXTENSION.put("audio/amr", "amr");
        MIME_TO_EXTENSION.put("audio/wav", "wav");
        MIME_TO_EXTENSION.put("audio/x-wav", "wav");
        MIME_TO_EXTENSION.put("audio/aac", "aac");
        MIME_TO_EXTENSION.put("video/mp4", "mp4");
        MIME_TO_EXTENSION.put("video/3gpp", "3gp");
        MIME_TO_EXTENSION.put("video/webm", "webm");
        MIME_TO_EXTENSION.put("text/plain", "txt");
        MIME_TO_EXTENSION.put("text/html", "html");
        MIME_TO_EXTENSION.put("text/csv", "csv");
        MIME_TO_EXTENSION.put("text/calendar", "ics");
        MIME_TO_EXTENSION.put("text/vcard", "vcf");
        MIME_TO_EXTENSION.put("text/x-vcard", "vcf");
        MIME_TO_EXTENSION.put("message/rfc822", "eml");
        MIME_TO_EXTENSION.put("application/pdf", "pdf");
        MIME_TO_EXTENSION.put("application/zip", "zip");
        MIME_TO_EXTENSION.put("application/x-rar-compressed", "rar");
        MIME_TO_EXTENSION.put("application/vnd.android.package-archive", "apk");
        MIME_TO_EXTENSION.put("application/msword", "doc");
        MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        MIME_TO_EXTENSION.put("application/vnd.ms-excel", "xls");
        MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        MIME_TO_EXTENSION.put("application/vnd.ms-powerpoint", "ppt");
        MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
    }

    private FileNameUtils() {
    }

    /** Lower-case extension of a file name or path, without the dot; "" when there is none. */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        // Only a dot after the last separator counts, so "dir.v2/readme" (slash 6, dot 3) has no
        // extension; with neither character both are -1 and the result is "".
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');
        // A trailing dot as in "a." gives ""; a leading one as in ".bashrc" gives "bashrc".
        if (dot <= slash || dot == fileName.length() - 1) {
            return "";
        }
        // e.g. "Photo.JPG" gives "jpg".
        return fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String extensionOf(String fileName) {
        return getExtension(fileName);
    }

    /** "image/png; name=a.png" gives "image/png"; null stays null. */
    public static String getBaseMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String base = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        // e.g. " Image/PNG " gives "image/png"; an empty type gives "".
        return base.trim().toLowerCase(Locale.US);
    }

    /**
     * Value of one parameter of a header such as Content-Type or Content-Disposition, unquoted;
     * null when absent. Parameter names compare without case.
     */
    public static String getParameter(String header, String name) {
        if (header == null || name == null) {
            return null;
        }
        String[] parts = splitParameters(header);
        // Starting at 1 skips the base value that precedes the first semicolon.
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            // Segments with no '=' or starting with '=' are skipped.
            if (eq <= 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            if (!key.equalsIgnoreCase(name)) {
                continue;
            }
            String value = part.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                // Surrounding quotes are dropped and escapes undone, e.g. "\"a \\\"b\\\".txt\""
                // gives a "b".txt.
                value = value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            // With a repeated parameter the first one wins.
            return value;
        }
        return null;
    }

    /** Splits on ';' outside double quotes. */
    private static String[] splitParameters(String header) {
        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            // A quote preceded by a backslash does not toggle, so escaped quotes stay inside the
            // quoted value.
            if (c == '"' && (i == 0 || header.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            }
            // e.g. attachment; filename="a;b.txt" splits into "attachment" and "
            // filename=\"a;b.txt\"", quotes kept for getParameter to strip.
            if (c == ';' && !quoted) {
                out.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last segment is always added, so a header without ';' yields one element, which
        // getParameter skips, giving null.
        out.add(current.toString());
        return out.toArray(new String[0]);
    }

    /** Usual extension for a MIME type, without the dot; null when unknown. */
    public static String getExtensionFromMimeType(String mimeType) {
        // e.g. "image/jpeg; name=x.jpg" gives "jpg"; a type unknown to both tables gives null.
        String base = getBaseMimeType(mimeType);
        if (base == null) {
            return null;
        }
        String extension = MIME_TO_EXTENSION.get(base);
        if (extension == null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(base);
        }
        return extension;
    }

    /** First part of the tree (depth first) with the given MIME type that is not an attachment, or null. */
    public static Part findPartByMimeType(Part part, String mimeType) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Object content = part.getContent();
            // A multipart whose content is not a Multipart object yields null rather than an
            // error.
            if (content instanceof Multipart) {
                Multipart multipart = (Multipart) content;
                for (int i = 0; i < multipart.getCount(); i++) {
                    Part found = findPartByMimeType(multipart.getBodyPart(i), mimeType);
                    if (found != null) {
                        return found;
                    }
                }
            }
            // A multipart part is never itself returned, so asking for a multipart type always
            // gives null.
            return null;
        }
        // A null disposition counts as inline, and "ATTACHMENT" in any case excludes the part.
        return part.isMimeType(mimeType) && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) ? part : null;
    }

    /** Icon for a MIME type: a picture, an audio clip, or a document. */
    public static int getIconRes(String mimeType) {
        // null or unknown types fall through to the document icon.
        String base = getBaseMimeType(mimeType);
        if (base != null && base.startsWith("image/")) {
            return R.drawable.ic_image_black_24dp;
        }
        if (base != null && base.startsWith("audio/")) {
            return R.drawable.ic_siju_icon_chat_audio;
        }
        return R.drawable.ic_document;
    }

    public static int getMimeIconResource(String mimeType) {
        return getIconRes(mimeType);
    }

    /** Icon for a file extension (without the dot), by the kind of file it names. */
    public static int iconResFor(String extension) {
        // Every kind other than image and audio, including unknown extensions, gets the document
        // icon.
        switch (StorageUtils.getTypeForExtension(extension)) {
            case StorageUtils.TYPE_IMAGE:
                return R.drawable.ic_image_black_24dp;
            case StorageUtils.TYPE_AUDIO:
                return R.drawable.ic_siju_icon_chat_audio;
            default:
                return R.drawable.ic_document;
        }
    }

    public static int iconForExtension(String extension) {
        return iconResFor(extension);
    }
}
