/*
 * Holds everything a message view uses: the stored record, the parsed javax.mail Message, an
 * incompleteness flag, and optional parsed content. The factory of leaves every optional field
 * null, while ofFull fills them all. The header accessors read from message, so they need it to be
 * non-null.
 */
package com.elvotra.siju;

import androidx.annotation.Nullable;

import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

public class MessageViewInfo {
    public final EmailMessage emailMessage;
    public final Message message;
    /**
     * Set when the message was not fully available at construction time.
     */
    public final boolean messageIncomplete;
    @Nullable
    public final Part rootPart;
    @Nullable
    public final String text;
    @Nullable
    public final String extraText;
    @Nullable
    public final List<AttachmentViewInfo> textParts;
    @Nullable
    public final BodyInfo bodyInfo;
    @Nullable
    public final List<AttachmentViewInfo> attachments;


    public MessageViewInfo(EmailMessage emailMessage, Message message, boolean isMessageIncomplete,
                            @Nullable Part rootPart, @Nullable String text, @Nullable List<AttachmentViewInfo> textParts,
                            @Nullable BodyInfo bodyInfo, @Nullable String extraText, @Nullable List<AttachmentViewInfo> attachments
    ) {
        this.message = message;
        this.emailMessage = emailMessage;
        this.messageIncomplete = isMessageIncomplete;
        this.rootPart = rootPart;
        this.text = text;
        this.bodyInfo = bodyInfo;
        this.textParts = textParts;
        this.extraText = extraText;
        this.attachments = attachments;
        // Every construction logs a short summary that leaves out the message text and extra text.
        Logger.debug("MessageViewInfo{isMessageIncomplete='" + messageIncomplete + "'}");
    }
    public String getMessageId() {
        String MessageID = "";
        try {
            // javax.mail returns null when the header is absent, which leaves MessageID as the
            // empty string.
            String[] MventoAno = message.getHeader("Message-ID");
            if (MventoAno != null && MventoAno.length > 0) {
                MessageID = MventoAno[0];
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        // Callers get the first Message-ID value, or an empty string when the header is missing or
        // reading fails.
        return MessageID;
    }


    /**
     * @return References header values, null if there are none, or an empty array if reading fails
     */
    public String[] getReferences() {
        // The empty array is kept only when getHeader throws. When the header is simply absent,
        // getHeader returns null and replaces it, so callers must handle both null and empty.
        String[] references = new String[0];
        try {
            references = message.getHeader("References");
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return references;
    }
    public static MessageViewInfo of(EmailMessage emailMessage, Message message, boolean isMessageIncomplete) {
        // Suited to the case where only the record, the Message and the flag are known; content
        // fields stay null.
        return new MessageViewInfo(emailMessage, message, isMessageIncomplete, null, null, null, null, null, null);
    }
    public static MessageViewInfo ofFull(
            EmailMessage emailMessage, Message message, boolean isMessageIncomplete, @Nullable Part rootPart, @Nullable String text,
            @Nullable List<AttachmentViewInfo> textParts, @Nullable BodyInfo bodyInfo, @Nullable String extraText,
            @Nullable List<AttachmentViewInfo> attachments
    ) {
        return new MessageViewInfo(emailMessage, message, isMessageIncomplete, rootPart, text, textParts, bodyInfo, extraText, attachments);
    }

    @Override
    public String toString() {
        // Unlike the constructor's log line, this string includes text and extraText. The Message
        // itself is left out, since only the label "message=" is printed.
        return "MessageViewInfo{" +
                "message=" + "'" +
                ", isMessageIncomplete='" + messageIncomplete + "'" +
                ", rootPart='" + rootPart + "'" +
                ", text='" + text + "'" +
                ", extraText='" + extraText + "}";
    }
}
