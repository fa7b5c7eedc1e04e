/*
 * Turns a MIME body part into an AttachmentViewInfo. The base type, display name, declared size,
 * cid URI and inline flag come from the headers. When asked, the part is also read in full to
 * confirm that its data can be decoded. The singleton holds no state and all of its helpers are
 * static.
 */
package com.elvotra.siju;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

/** Builds the display data of one attachment part. */
public class AttachmentFactory {

    private static AttachmentFactory instance;

    private AttachmentFactory() {
    }

    public static synchronized AttachmentFactory getInstance() {
        if (instance == null) {
            instance = new AttachmentFactory();
        }
        return instance;
    }

    /**
     * The internal URI is "cid:&lt;content id&gt;" for a part with a Content-ID (what an HTML body
     * refers to), otherwise null. With loadPartIfNeeded the part's data is read once: if that
     * works the content counts as available and the size is the decoded size; otherwise the
     * content is unavailable and the size is the one the part declares (-1 when unknown).
     */
    public AttachmentViewInfo create(MimeBodyPart part, boolean loadPartIfNeeded) throws MessagingException {
        String mimeType = FileNameUtils.getBaseMimeType(part.getContentType());
        if (mimeType == null || mimeType.isEmpty()) {
            // A part with no usable type is treated as generic binary.
            mimeType = "application/octet-stream";
        }
        String displayName = getDisplayName(part, mimeType);
        // JavaMail returns -1 here when the part cannot tell its size.
        long size = part.getSize();

        String contentId = stripBrackets(part.getContentID());
        Uri internalUri = contentId != null ? Uri.parse("cid:" + contentId) : null;
        // A part counts as inline only when it has a Content-ID. An inline part without one is
        // handled as a normal attachment.
        boolean inline = contentId != null && Part.INLINE.equalsIgnoreCase(part.getDisposition());

        boolean contentAvailable = false;
        if (loadPartIfNeeded) {
            // This reads the whole decoded stream, so a large part costs its full size in I/O
            // before the info is returned.
            long decodedSize = readSize(part);
            if (decodedSize >= 0) {
                contentAvailable = true;
                size = decodedSize;
            }
        }
        return new AttachmentViewInfo(mimeType, displayName, size, internalUri, inline, part, contentAvailable);
    }

    private static String getDisplayName(MimeBodyPart part, String mimeType) throws MessagingException {
        String name = part.getFileName();
        if (name == null || name.isEmpty()) {
            // When there is no filename, the name falls back to the name parameter of
            // Content-Type.
            name = FileNameUtils.getParameter(part.getContentType(), "name");
        }
        if (name != null && !name.isEmpty()) {
            try {
                // Decodes MIME encoded words such as =?UTF-8?B?...?= into the plain name. A
                // charset that is not supported leaves the raw text.
                return MimeUtility.decodeText(name);
            } catch (UnsupportedEncodingException e) {
                return name;
            }
        }
        String extension = FileNameUtils.getExtensionFromMimeType(mimeType);
        // An image/png part gives noname.png if FileNameUtils maps the type to png. A type with no
        // extension gives noname.
        return extension != null && !extension.isEmpty() ? "noname." + extension : "noname";
    }

    private static String stripBrackets(String contentId) {
        if (contentId == null) {
            return null;
        }
        String id = contentId.trim();
        // For example, "<abc>" gives abc. A bare "<>" ends up empty and so returns null, which
        // means no cid URI.
        if (id.startsWith("<")) {
            id = id.substring(1);
        }
        if (id.endsWith(">")) {
            id = id.substring(0, id.length() - 1);
        }
        return id.isEmpty() ? null : id;
    }

    /** Decoded byte count, or -1 when the data cannot be read. */
    private static long readSize(MimeBodyPart part) {
        // Counts bytes without keeping them, so the 8 KiB buffer bounds memory whatever the size
        // of the part.
        byte[] buffer = new byte[8192];
        long total = 0;
        try (InputStream in = part.getInputStream()) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
            }
            return total;
        } catch (IOException | MessagingException e) {
            // Any read failure becomes -1, which create takes to mean the content is unavailable
            // and the declared size is kept.
            return -1;
        }
    }
}
