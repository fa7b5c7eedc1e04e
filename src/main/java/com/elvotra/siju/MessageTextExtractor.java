/*
 * Pulls readable body text out of a javax.mail Part. extractText walks the MIME tree recursively:
 * a text part returns its content, multipart/alternative prefers HTML, and other multiparts return
 * the first child that yields text. getBodyText finds a part of the requested BodyFormat through
 * FileNameUtils.findPartByMimeType. If there is none it falls back to the other text type and
 * converts it with HtmlTextConverter, and it returns "" when neither type is found.
 */
package com.elvotra.siju;

import java.io.IOException;

import javax.mail.FolderClosedException;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

public class MessageTextExtractor {

    public static String extractText(Part part) throws MessagingException, IOException {

        if (part.isMimeType("text/*")) {
            return (String) part.getContent();
        }

        if (part.isMimeType("multipart/alternative")) {
            // prefer HTML over plain text
            Multipart multipart = (Multipart)part.getContent();
            String plainText = null;

            // For children [text/plain, text/html], the plain text is kept and the HTML is
            // returned. For [text/plain, image/png], the image branch returns null at once.
            for (int i = 0; i < multipart.getCount(); i++) {

                Part bodyPart = multipart.getBodyPart(i);

                if (bodyPart.isMimeType("text/plain")) {

                    // Only the first plain-text child is kept.
                    if (plainText == null)
                        plainText = extractText(bodyPart);

                } else if (bodyPart.isMimeType("text/html")) {

                    String html = extractText(bodyPart);
                    // HTML that yields null does not end the loop, so a later child may still
                    // supply text.
                    if (html != null)
                        return html;

                } else {

                    return extractText(bodyPart);
                }
            }

            // Null when the alternative had no plain-text child and nothing returned earlier.
            return plainText;

        } else if (part.isMimeType("multipart/*")) {

            Multipart multipart = (Multipart)part.getContent();

            for (int i = 0; i < multipart.getCount(); i++) {

                String text = extractText(multipart.getBodyPart(i));
                // For multipart/mixed [text/plain, attachment], the text is returned and the
                // attachment is never read.
                if (text != null) {
                    return text;
                }
            }
        }

        // A part that is neither text nor multipart gives null.
        return null;
    }



    public static String getBodyText(Part part, BodyFormat mGuiAttribs) throws MessagingException, IOException {

        if(mGuiAttribs == BodyFormat.HTML) {
            Part partHtml = FileNameUtils.findPartByMimeType(part, "text/html");
            if (partHtml != null) {
                return extractText(partHtml);
            } else {
                Part partText = FileNameUtils.findPartByMimeType(part, "text/plain");
                if (partText != null) {
                    String text = extractText(partText);
                    // Only the plain part exists, so its text is converted to HTML for an HTML
                    // view.
                    return HtmlTextConverter.textToHtml(text);
                }
            }
        } else if(mGuiAttribs == BodyFormat.TEXT) {
            // plain text is preferable
            Part partText = FileNameUtils.findPartByMimeType(part, "text/plain");
            if(partText != null){
                return extractText(partText);
            }else{
                Part partHtml = FileNameUtils.findPartByMimeType(part, "text/html");
                if(partHtml != null) {
                    String text = extractText(partHtml);
                    return HtmlTextConverter.htmlToText(text);
                }
            }
        }

        // Also reached when the format is neither HTML nor TEXT.
        return "";

    }
}
