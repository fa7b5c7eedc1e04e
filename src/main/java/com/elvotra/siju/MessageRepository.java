package com.elvotra.siju;

import java.io.File;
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
        Message message = email.body == null || !new File(email.body).isFile() ? null : email.getMessage();
        if (message == null) {
            return MessageViewInfo.of(email, null, email.isMessageIncomplete);
        }
        String text = MessageTextExtractor.getBodyText(message, BodyFormat.HTML);
        List<AttachmentViewInfo> attachments = MessagingController2.getAttachments(message, true);
        return MessageViewInfo.ofFull(email, message, email.isMessageIncomplete, message, text, null,
                new BodyInfo(attachments), null, attachments);
    }
}
