/*
 * Turns a stored e-mail record into what the detail view shows. The record's body field holds the
 * path of a saved RFC 822 copy, which is parsed, converted to HTML text and scanned for
 * attachments. Inline parts that the HTML refers to by cid are written to the cache, so the HTML
 * can point at local files. The single instance keeps no state of its own.
 */
package com.elvotra.siju;

import android.content.Context;
import android.net.Uri;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.mail.Message;

/** Reads a stored e-mail's RFC 822 copy and parses it for display. */
public class MessageRepository {

    private static MessageRepository instance;

    private MessageRepository() {
    }

    public static synchronized MessageRepository getInstance() {
        if (instance == null) {
            instance = new MessageRepository();
        }
        return instance;
    }

    /**
     * The body as HTML (a plain-text body converted) with its attachments. A mail whose copy was
     * never downloaded yields only the record, the rest left null.
     */
    public MessageViewInfo load(EmailMessage email) throws Exception {
        // A null path, or one that names no file, counts as not downloaded, so getMessage is
        // called only when the copy exists.
        Message message = email.body == null || !new File(email.body).isFile() ? null : email.getMessage();
        if (message == null) {
            return MessageViewInfo.of(email, null, email.isMessageIncomplete);
        }
        String text = MessageTextExtractor.getBodyText(message, BodyFormat.HTML);
        List<AttachmentViewInfo> attachments = MessagingController2.getAttachments(message, true);
        return MessageViewInfo.ofFull(email, message, email.isMessageIncomplete, message, text, null,
                inlineParts(email, attachments), null, attachments);
    }

    /**
     * The "cid:" resolver of the body: each part the HTML refers to by content id is copied to
     * the cache, and its id resolves to that copy (read by the body view alone).
     */
    private BodyInfo inlineParts(EmailMessage email, List<AttachmentViewInfo> attachments) throws Exception {
        BodyInfo bodyInfo = new BodyInfo(attachments);
        Context context = AppContext.getContext();
        // One folder per message id. The file names come from the attachment index, so loading the
        // same mail again writes over the same files.
        File dir = new File(context.getCacheDir(), "inline" + File.separator + email.getId());
        for (int i = 0; i < attachments.size(); i++) {
            AttachmentViewInfo attachment = attachments.get(i);
            Uri uri = attachment.internalUri;
            if (uri == null || !"cid".equals(uri.getScheme()) || !attachment.isContentAvailable()) {
                continue;
            }
            String extension = FileNameUtils.getExtensionFromMimeType(attachment.mimeType);
            File file = new File(dir, extension == null ? String.valueOf(i) : i + "." + extension);
            // If the folder cannot be made, the loop stops and the remaining cid parts stay
            // unresolved; an IOException while copying instead propagates out of load.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                break;
            }
            try (InputStream in = attachment.part.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                IOUtils.copy(in, out);
            }
            // The scheme-specific part is the content id itself: for cid:logo1 the key is logo1.
            bodyInfo.putContentUri(uri.getSchemeSpecificPart(), Uri.fromFile(file));
        }
        return bodyInfo;
    }
}
