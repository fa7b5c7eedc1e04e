/*
 * Walks a message's MIME tree depth first and gathers the leaf parts that count as attachments.
 * collect recurses into every multipart and hands each leaf to isAttachment, keeping the order in
 * which the parts appear. For example, a multipart/mixed holding a multipart/alternative of
 * text/plain and text/html, plus an image/png, yields only the image.
 */
package com.elvotra.siju;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/** Walks the MIME tree of a message and collects the parts that are attachments, not body text. */
public class MessageParts {

    private MessageParts() {
    }

    /**
     * Parts in document order. A part is an attachment when it is marked "attachment", has a file
     * name, or is a leaf that is neither text/plain nor text/html (inline images, forwarded
     * messages). The text alternatives that make up the body are left out.
     */
    public static List<Part> getAttachmentParts(Message message) throws MessagingException {
        List<Part> parts = new ArrayList<>();
        collect(message, parts, true);
        return parts;
    }

    private static void collect(Part part, List<Part> out, boolean isRoot) throws MessagingException {
        if (part.isMimeType("multipart/*")) {
            Object content;
            try {
                content = part.getContent();
            } catch (IOException e) {
                // A body that cannot be read has no parts to offer.
                return;
            }
            if (content instanceof Multipart) {
                Multipart multipart = (Multipart) content;
                for (int i = 0; i < multipart.getCount(); i++) {
                    collect(multipart.getBodyPart(i), out, false);
                }
            }
            return;
        }
        // The root is tested only after the multipart branch, so a multipart root is still walked,
        // while a single-part root never counts as its own attachment.
        if (isRoot) {
            // A single-part message is its own body.
            return;
        }
        if (isAttachment(part)) {
            out.add(part);
        }
    }

    static boolean isAttachment(Part part) throws MessagingException {
        String disposition = part.getDisposition();
        if (Part.ATTACHMENT.equalsIgnoreCase(disposition)) {
            return true;
        }
        String fileName;
        try {
            // A file name that cannot be read counts as absent, so the part falls through to the
            // MIME type test.
            fileName = part.getFileName();
        } catch (MessagingException e) {
            fileName = null;
        }
        if (fileName != null && !fileName.isEmpty()) {
            return true;
        }
        return !part.isMimeType("text/plain") && !part.isMimeType("text/html");
    }
}
