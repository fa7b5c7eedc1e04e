/*
 * Handles the buttons of chat notifications by action name. An inline reply is saved as an
 * outgoing chat message, queued for sending, and its chat is marked read; set_seen marks the chat
 * of the given address read. Intents without an action are ignored.
 */
package com.elvotra.siju;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

/**
 * Actions of the chat notifications: "REPLY_ACTION" sends the inline reply to the chat of the
 * notified message and marks that chat read; "set_seen" marks the chat of an address read.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals("REPLY_ACTION")) {
            onReply(context, intent);
        } else if (intent.getAction().equals("com.elvotra.siju.actions.set_seen")) {
            String email = intent.getStringExtra(IntentKeys.ExtraKeys.EMAIL);
            if (email != null && !email.isEmpty()) {
                AppSettings settings = AppSettings.getInstance(context);
                MessagingController.getInstance(context, settings).markEmailRead(email);
            }
        }
    }

    private void onReply(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
        long messageId = intent.getLongExtra("KEY_MESSAGE_ID", 0L);
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence reply = results == null ? null : results.getCharSequence("QUICK_REPLY");

        // A missing message id arrives as the default 0 and is treated as no message, so a reply
        // is sent only for an existing row and only when its text is not blank after trimming.
        ChatMessage original = messageId == 0L ? null : ChatMessage.findById(ChatMessage.class, messageId);
        if (original != null && reply != null && reply.toString().trim().length() > 0) {
            AppSettings settings = AppSettings.getInstance(context);
            Long roomId = original.roomID == null ? 0L : original.roomID;
            ChatMessage answer = new ChatMessage(context, true, reply.toString().trim(), original.email, 2, "", roomId);
            MainActivity.saveMessage(context, answer);
            MessageSendService.startTextMessage(settings, context, answer, true, true);
            // Room 0 also stands for a null room id, so a message outside a room is marked read by
            // the original message's address instead.
            if (roomId != 0L) {
                MessagingController.getInstance(context, settings).markReadInRoom(roomId);
            } else {
                MessagingController.getInstance(context, settings).markEmailRead(original.email);
            }
        }
        // The notification is cancelled on every path, even when nothing was sent, so a blank
        // reply or a stale message id still clears it.
        NotificationManagerCompat.from(context).cancel(notificationId);
    }
}
