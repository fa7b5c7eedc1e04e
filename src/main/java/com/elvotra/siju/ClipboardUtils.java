package com.elvotra.siju;

/**
 * Chat-row helper the chat adapter calls to tell outgoing messages from received ones.
 */
public class ClipboardUtils {

    /** True for a message this account sent (its bubble, colours and status icon are the sender's). */
    public static boolean isOutgoing(ChatMessage message) {
        return message.isMe;
    }
}
