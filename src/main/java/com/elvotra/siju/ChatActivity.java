package com.elvotra.siju;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The chat screen of one contact or room. Holds the state the mail engine and notifications read
 * about the open chat, and the intents that open it.
 */
public class ChatActivity extends AppCompatActivity {

    /** Extra: true when "EMAIL" holds a room id rather than an e-mail address. */
    private static final String EXTRA_IS_ROOM = "ISROOM";

    /** Set whenever stored chat messages change, so the open chat reloads them. */
    public static boolean messagesChanged;
    /** True while a chat screen is in front. */
    public static boolean active;
    /** E-mail of the open 1:1 chat, or null. */
    public static String currentEmail;
    /** Room id of the open room chat; 0 when the open chat is not a room. */
    public static Long roomId = 0L;
    /** What the user is doing in the open chat's input (typing, recording...). */
    private static ChatInputManager.InputState presenceState = ChatInputManager.InputState.BLANK;

    /** The line under the chat that tells of a problem with the contact (an old app version). */
    public TextView errorText;

    public enum ContactAction {
        SENDMONEY, CALL, SMS
    }

    public static ChatInputManager.InputState currentPresenceState() {
        return presenceState;
    }

    /**
     * The intent that opens the chat of an e-mail address or, with isGroup, of a room id; text,
     * data and mimeType are shared content handed to the chat (each may be empty or null).
     */
    public static Intent createIntent(Context context, String emailOrRoomId, boolean isGroup, String text,
                                      Uri data, String mimeType) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.setAction("com.elvotra.siju.actions.start_chat");
        intent.putExtra("EMAIL", emailOrRoomId);
        intent.putExtra(EXTRA_IS_ROOM, isGroup);
        if (text != null && !text.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (data != null) {
            intent.setDataAndType(data, mimeType == null || mimeType.isEmpty() ? null : mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    public static void startChat(Context context, String emailOrRoomId, boolean isRoom, String text, Uri data,
                                 String mimeType) {
        Intent intent = createIntent(context, emailOrRoomId, isRoom, text, data, mimeType);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
