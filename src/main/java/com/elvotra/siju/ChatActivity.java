package com.elvotra.siju;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The chat screen of one contact or room: the messages (ChatAdapter), the input bar
 * (ChatInputManager) and swipe-to-reply (SwipeReplyCallback). It holds the state the mail engine
 * and notifications read about the open chat, and the intents that open it.
 */
public class ChatActivity extends AppCompatActivity implements ChatInputManager.ChatInputListener,
        ChatAdapter.ChatListener, SwipeReplyCallback.OnReplyListener {

    /** Extra: true when "EMAIL" holds a room id rather than an e-mail address. */
    private static final String EXTRA_IS_ROOM = "ISROOM";

    /** Set whenever stored chat messages change, so the open chat reloads them. */
    public static boolean messagesChanged;
    /** True while a chat screen is in front. */
    public static boolean active;
    /** E-mail of the open 1:1 chat ("" while a room is open), or null. */
    public static String currentEmail;
    /** Room id of the open room chat; 0 when the open chat is not a room. */
    public static Long roomId = 0L;
    /** What the user is doing in the open chat's input (typing, recording...). */
    private static ChatInputManager.InputState presenceState = ChatInputManager.InputState.BLANK;

    public enum ContactAction {
        SENDMONEY, CALL, SMS
    }

    /** The one player of this chat's voice notes (ChatAdapter starts and stops it). */
    public MediaPlayer mediaPlayer;
    /** A notice above the messages (for instance: the contact's app is too old). */
    public TextView errorText;

    private AppSettings settings;
    private String chatEmail = "";
    private Long chatRoomId = 0L;
    private ChatRoom room;
    private User contact;
    private final List<ChatMessage> messages = new ArrayList<>();
    private ChatAdapter adapter;
    private RecyclerView recyclerView;
    private ChatInputManager inputManager;

    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvotra.siju.actions.is_typing".equals(action)) {
                if (chatEmail.equals(intent.getStringExtra("EMAIL")))
                    showPresence(intent.getBooleanExtra("ISTYPING", false));
            } else if ("com.elvotra.siju.actions.contact_change".equals(action)) {
                if (chatEmail.equals(intent.getStringExtra("EMAIL")))
                    showPresence(false);
            } else if (messagesChanged) {
                loadMessages();
            }
        }
    };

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        settings = AppSettings.getInstance(this);
        setTheme(settings.getThemeStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        String target = getIntent().getStringExtra("EMAIL");
        List<User> contacts = new ArrayList<>();
        if (getIntent().getBooleanExtra(EXTRA_IS_ROOM, false)) {
            chatRoomId = Long.valueOf(target);
            room = ChatRoom.findById(ChatRoom.class, chatRoomId);
            if (room != null)
                contacts = room.getUsers(this, settings);
        } else {
            chatEmail = target == null ? "" : target;
            contact = ContactManager.getInstance(this).getUserByEmail(chatEmail);
            contacts.add(contact);
        }
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(room != null ? room.getName() : contact.name);

        errorText = findViewById(R.id.txt_error);
        recyclerView = findViewById(R.id.rv_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChatAdapter(recyclerView, settings, messages, this, room != null, settings.getThemeColor(),
                new ArrayList<>(), settings.getDisplayName(), contacts, settings.isShowMiniPicture());
        adapter.setEventListener(this);
        adapter.setAudioPlayerState(this);
        recyclerView.setAdapter(adapter);
        new ItemTouchHelper(new SwipeReplyCallback(this, this)).attachToRecyclerView(recyclerView);

        inputManager = new ChatInputManager(this, findViewById(R.id.rl_chat), findViewById(R.id.rl_type_content),
                this, ContextCompat.getColor(this, R.color.gray_active_icon), settings.isDarkTheme(),
                settings.getThemeColor(), false, true, room == null || !room.isAbandonate(), false,
                Arrays.asList(ChatInputManager.ChatFeature.TEXT, ChatInputManager.ChatFeature.CAMERA,
                        ChatInputManager.ChatFeature.EMOJI, ChatInputManager.ChatFeature.EXTRAS));
        String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null)
            inputManager.setMessageText(sharedText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        currentEmail = chatEmail;
        roomId = chatRoomId;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvotra.siju.actions.update_message");
        filter.addAction("com.elvotra.siju.actions.new_message");
        filter.addAction("com.elvotra.siju.actions.sendMessage");
        filter.addAction("com.elvotra.siju.actions.is_typing");
        filter.addAction("com.elvotra.siju.actions.contact_change");
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(chatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(chatReceiver, filter);
        loadMessages();
        showPresence(false);
        MessagingController controller = MessagingController.getInstance(this, settings);
        controller.notifySync(settings);
        if (room != null) {
            controller.markReadInRoom(chatRoomId);
        } else {
            controller.markEmailRead(chatEmail);
            MessageSendService.sendContactState(this, contact, settings);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        presenceState = ChatInputManager.InputState.BLANK;
        unregisterReceiver(chatReceiver);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Reads this chat's messages from the store, oldest first. */
    private void loadMessages() {
        messagesChanged = false;
        messages.clear();
        if (room != null)
            messages.addAll(ChatMessage.find(ChatMessage.class, "roomID = ?", new String[]{String.valueOf(chatRoomId)},
                    null, "id", null));
        else
            messages.addAll(ChatMessage.find(ChatMessage.class, "email = ? AND roomID = 0", new String[]{chatEmail},
                    null, "id", null));
        adapter.notifyDataSetChanged();
        if (messages.size() > 0)
            recyclerView.scrollToPosition(messages.size() - 1);
    }

    /** The subtitle under the contact's name: "typing" or when the contact was last seen. */
    private void showPresence(boolean typing) {
        if (getSupportActionBar() == null || room != null)
            return;
        Long lastView = User.getLastView(chatEmail);
        getSupportActionBar().setSubtitle(typing ? getString(R.string.typing)
                : lastView != null && lastView > 0 ? ChatMessage.formatTime(lastView) : null);
    }

    /** Stores a new outgoing message (quoting the reply shown, if any) and hands it to the sender. */
    private void sendMessage(String text) {
        if (text == null || text.trim().isEmpty())
            return;
        ChatMessage message = new ChatMessage(this, true, text.trim(), room != null ? settings.getEmail() : chatEmail,
                2, "", chatRoomId);
        ChatMessage quoted = inputManager.getQuotedMessage();
        if (quoted != null) {
            message.setUniqueQuotedMessage(quoted.idUnique);
            inputManager.clearReply();
        }
        MainActivity.saveMessage(this, message);
        loadMessages();
        MessageSendService.startTextMessage(settings, this, message, true, true);
    }

    // ChatInputManager.ChatInputListener

    @Override
    public void onMessageSent(String text) {
        sendMessage(text);
    }

    @Override
    public void onTextClicked() {
    }

    @Override
    public void onCameraClicked() {
    }

    @Override
    public void onAudioRecorded(TextView txtSize, String recordTime) {
    }

    @Override
    public void onRecordStarted() {
    }

    @Override
    public void onRecordCancelled() {
    }

    @Override
    public void onRecordTooShort() {
    }

    @Override
    public void onMentionClicked() {
    }

    @Override
    public void onContactClicked() {
    }

    @Override
    public void onAttachFileClicked() {
    }

    @Override
    public void onStickerSent(String stickerUrl) {
        sendMessage(stickerUrl);
    }

    @Override
    public void onMotionMessageSent(String sticket, String motion) {
    }

    /** Called before the input's state moves on; the text now in the box tells where it goes. */
    @Override
    public void onInputStateChanged(ChatInputManager.InputState previousState) {
        EditText input = findViewById(R.id.et_chat_message);
        presenceState = input.getText().length() > 0 ? ChatInputManager.InputState.TYPING
                : ChatInputManager.InputState.BLANK;
    }

    /** The send button was tapped: typed text goes out as a message. */
    @Override
    public void onInputStateReset(ChatInputManager.InputState previousState) {
        if (previousState == ChatInputManager.InputState.TYPING) {
            EditText input = findViewById(R.id.et_chat_message);
            String text = input.getText().toString();
            input.setText("");
            sendMessage(text);
        }
        presenceState = ChatInputManager.InputState.BLANK;
    }

    // ChatAdapter.ChatListener

    @Override
    public void onMessageClick(ChatMessage message, int position) {
    }

    @Override
    public void onMessageLongClick(ChatMessage message, int position) {
    }

    @Override
    public void onDownloadClick(ChatMessage message, int position) {
    }

    @Override
    public void onImageClick(ChatMessage message, int position) {
    }

    @Override
    public void onFirstItemBound() {
    }

    /** Scrolls to the message a reply quotes. */
    @Override
    public void onQuotedMessageClick(long uuid) {
        recyclerView.scrollToPosition(adapter.findPositionById(uuid));
    }

    // SwipeReplyCallback.OnReplyListener

    /** Shows the swiped message as the quote of the next message. */
    @Override
    public void onReply(int pos) {
        ChatMessage message = adapter.getMessageAt(pos);
        String author = message.isMe ? settings.getDisplayName()
                : ContactManager.getInstance(this).getUserByEmail(message.email).name;
        inputManager.showReply(author, message, ContextCompat.getColor(this, R.color.colorAccent));
        adapter.notifyItemChanged(pos);
    }
}
