package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * Tells the screens what changed: sends the app's broadcasts for chats, contacts, e-mails and the
 * mail connection (the receivers are in BaseActivity, MainActivity, ChatsFragment,
 * EmailListFragment and EditProfileActivity).
 */
public class ContactSyncer {

    private static final String TAG = "ContactSyncer";
    private static final String ACTION_PREFIX = "com.elvotra.siju.actions.";

    private static void send(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static Intent action(String name) {
        return new Intent(ACTION_PREFIX + name);
    }

    // region Chats

    /** A chat message was stored: "sendMessage" for one of ours, "new_message" for a received one. */
    public void sync(Context context, ChatMessage message) {
        if (message == null) {
            return;
        }
        Intent intent = action(message.isMe ? "sendMessage" : "new_message");
        intent.putExtra(IntentKeys.ExtraKeys.MESSAGE, message);
        send(context, intent);
    }

    /** A received chat message was stored. */
    public void notifyMessageSaved(Context context, ChatMessage message) {
        sync(context, message);
    }

    /** The read state of several chat messages changed (each one was announced by update_message). */
    public void notifyChatsUpdated(Context context) {
        send(context, action("chats_updated"));
    }

    public void notifyTyping(Context context, String email, boolean typing) {
        Intent intent = action("is_typing");
        intent.putExtra("EMAIL", email);
        intent.putExtra("ISTYPING", typing);
        send(context, intent);
    }

    /** Stores the contact's last-seen time (only a later time replaces it) and announces the change. */
    public void notifyLastSeen(Context context, String email, long time) {
        User.setLastView(context, email, time);
        notifyUserUpdated(context, email);
    }

    /** The contact's last-seen time was stored; the chat list redraws that contact. */
    public void updateLastView(Context context, String username, Long time) {
        notifyUserUpdated(context, username);
    }

    public static void notifyUserUpdated(Context context, String email) {
        Intent intent = action("contact_change");
        intent.putExtra("EMAIL", email);
        send(context, intent);
    }

    /** The user is being deleted: its chat leaves the protected list and the chat list. */
    public static void deleteConversations(Context context, String email) {
        List<ChatContact> protectedChats = ChatContact.find(ChatContact.class, "email = ?", email);
        for (ChatContact chatContact : protectedChats) {
            chatContact.delete();
        }
        Intent intent = action("user_deleted");
        intent.putExtra("EMAIL", email);
        send(context, intent);
    }

    /** The device contact was edited; the chat list redraws the chats of its addresses. */
    public void syncContact(Context context, Long contactID) {
        Intent intent = new Intent("refresh_contact");
        intent.putExtra("id", contactID);
        send(context, intent);
    }

    /** The own profile (picture) changed; the profile header redraws. */
    public static void refreshProfile(Context context, String email) {
        Intent intent = new Intent(MainActivity.actionPCH());
        intent.putExtra("EMAIL", email);
        send(context, intent);
    }

    // endregion

    // region Push

    /** A confirmation code came by push (confirmPhone, activateToken); the sign-up screen waits for it. */
    public void confirmToken(Context context, String code) {
        Intent intent = action("user_create_code_reciver");
        intent.putExtra("CODE", code);
        send(context, intent);
    }

    /** A payload code came by push; the subscription screen listens for it. */
    public void processPayload(Context context, String payload) {
        Intent intent = action("code_payload");
        intent.putExtra("CODE", payload);
        send(context, intent);
    }

    // endregion

    // region E-mail

    /** A mail arrived in the inbox. */
    public void notifyEmailReceived(Context context, EmailMessage email) {
        Intent intent = action("new_email");
        intent.putExtra("EMAIL_ID", idOf(email));
        send(context, intent);
    }

    /** A mail changed folder: sent (3) is announced as send_email, any other move as refresh_email. */
    public void notifyEmailMoved(Context context, EmailMessage email) {
        Intent intent = action(email != null && email.getFolder() == 3 ? "send_email" : "refresh_email");
        intent.putExtra("EMAIL_ID", idOf(email));
        send(context, intent);
    }

    /** A mail was marked deleted; with notify false nothing is announced. */
    public void notifyEmailDeleted(Context context, EmailMessage email, boolean notify) {
        if (!notify) {
            return;
        }
        Intent intent = action("deleted_email");
        intent.putExtra("EMAIL_ID", idOf(email));
        send(context, intent);
    }

    /** A mail's flags changed. */
    public void sync(Context context, EmailMessage email) {
        Intent intent = action("refresh_email");
        intent.putExtra("EMAIL_ID", idOf(email));
        send(context, intent);
    }

    private static long idOf(EmailMessage email) {
        return email == null || email.getId() == null ? 0L : email.getId();
    }

    // endregion

    // region Mail connection

    public void notifyConnected(Context context) {
        Intent intent = action("notifyConection");
        intent.putExtra(IntentKeys.ExtraKeys.CONNECTION_STATE, 1);
        send(context, intent);
    }

    /** The connection is not up (yet); status says what is happening, e.g. "Conectando...". */
    public void notifyStatus(Context context, String status) {
        Intent intent = action("notifyConection");
        intent.putExtra(IntentKeys.ExtraKeys.CONNECTION_STATE, 0);
        intent.putExtra("STATUS", status);
        send(context, intent);
    }

    /** The connection failed in source; it is logged and announced as disconnected. */
    public void notifyError(Class<?> source, Context context, String error) {
        Log.e(source == null ? TAG : source.getSimpleName(), "connection error: " + error);
        Intent intent = action("notifyConection");
        intent.putExtra(IntentKeys.ExtraKeys.CONNECTION_STATE, 0);
        intent.putExtra("STATUS", error);
        send(context, intent);
    }

    /** A chat send failed; the reason goes to the log. */
    public void logError(Context context, String error) {
        Log.e(TAG, "send failed: " + error);
    }

    // endregion
}
