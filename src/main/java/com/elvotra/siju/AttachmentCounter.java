/*
 * A lazily created singleton that delegates to MessageParts and turns a failure to read the
 * structure into a count of zero.
 */
package com.elvotra.siju;

import android.util.Log;

import javax.mail.Message;
import javax.mail.MessagingException;

/** Counts the attachment parts of a message, the same parts that MessageParts lists. */
public class AttachmentCounter {

    private static final String TAG = "AttachmentCounter";
    private static AttachmentCounter instance;

    private AttachmentCounter() {
    }

    /**
     * The method is synchronized, so two threads cannot both create the instance.
     */
    public static synchronized AttachmentCounter getInstance() {
        if (instance == null) {
            instance = new AttachmentCounter();
        }
        return instance;
    }

    /**
     * A message whose structure cannot be read counts as having none; the failure is logged.
     */
    public int countAttachments(Message message) {
        try {
            // The count is the size of the list MessageParts returns, so it matches what that
            // class lists.
            return MessageParts.getAttachmentParts(message).size();
        } catch (MessagingException e) {
            Log.w(TAG, "cannot read the message structure", e);
            return 0;
        }
    }
}
