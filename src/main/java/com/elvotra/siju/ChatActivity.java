/*
 * Shows one conversation, either with a single address or with a room chosen by id, and turns
 * every user action into stored ChatMessage rows that MessageSendService then sends. The intent's
 * EMAIL and ISROOM extras decide in onCreate whether chatEmail or chatRoomId and room are set.
 * loadMessages rereads the rows for that target on resume, after each local change, and on
 * broadcasts that arrive while messagesChanged is set. Static fields publish which chat is in
 * front between onResume and onPause. Results from the pickers, the camera and the resend picker
 * arrive through onActivityResult and become attachment or text messages.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotra.siju.content.AiOptionsSheet;
import com.elvotra.siju.content.Language;
import com.elvotra.siju.content.TranslateSettingsManager;

import java.util.ArrayList;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The chat screen of one contact or room: the messages (ChatAdapter), the input bar
 * (ChatInputManager) and swipe-to-reply (SwipeReplyCallback). It holds the state the mail engine
 * and notifications read about the open chat, and the intents that open it.
 */
public class ChatActivity extends AppCompatActivity implements ChatInputManager.ChatInputListener,
        ChatAdapter.ChatListener, SwipeReplyCallback.OnReplyListener, MessageOptionsDialog.ThreadListener,
        AiOptionsSheet.SelectionListener, ChatAdapter.MemberClickListener {

    /** Extra: true when "EMAIL" holds a room id rather than an e-mail address. */
    private static final String EXTRA_IS_ROOM = "ISROOM";
    /** The assistant's account: its chat offers the assistant tools, and it answers their requests. */
    static final String ASSISTANT = "assistant@chat.example";
    private static final int REQUEST_RESEND = 21;
    private static final int REQUEST_VIEW_PROFILE = 22;
    /**
     * Shared by the gallery button and the file picker; both results take the same path through
     * pickedFilePath.
     */
    private static final int REQUEST_ATTACH_FILE = 31;
    /**
     * Must stay 3, because CameraActivity starts itself for result on this activity with that
     * code.
     */
    private static final int REQUEST_CAMERA = 3;
    private static final int REQUEST_PICK_CONTACT = 32;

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
    /**
     * Stays empty while a room is open and is never null, so the equals calls on it are always
     * possible.
     */
    private String chatEmail = "";
    /**
     * 0 for a one-to-one chat; new messages and loadMessages use it as their room id.
     */
    private Long chatRoomId = 0L;
    private ChatRoom room;
    private User contact;
    private final List<ChatMessage> messages = new ArrayList<>();
    private ChatAdapter adapter;
    private RecyclerView recyclerView;
    private ChatInputManager inputManager;
    /** Records the voice note being made; null when none is. */
    private RecordingManager recordingManager;

    /**
     * Registered only between onResume and onPause. Typing and contact-change broadcasts update
     * the subtitle only when their EMAIL is this chat's address. Every other registered action
     * reloads the list, but only if messagesChanged was set.
     */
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

    /**
     * Lets other classes read the input state of the chat in front; onPause resets it to BLANK.
     */
    public static ChatInputManager.InputState currentPresenceState() {
        return presenceState;
    }

    /**
     * The intent that opens the chat of an e-mail address or, with isGroup, of a room id; text,
     * data and mimeType are shared content handed to the chat (each may be empty or null).
     */
    public static Intent createIntent(Context context, String emailOrRoomId, boolean isGroup, String text,
                                      Uri data, String mimeType) {
        // The action and both extras are what onCreate reads back, and the text is added only when
        // non-empty so that an empty string never pre-fills the input.
        Intent intent = new Intent(context, ChatActivity.class);
        intent.setAction("com.elvotra.siju.actions.start_chat");
        intent.putExtra("EMAIL", emailOrRoomId);
        intent.putExtra(EXTRA_IS_ROOM, isGroup);
        if (text != null && !text.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (data != null) {
            // An empty mimeType is stored as null so the intent carries only the URI, and the read
            // grant lets the chat open content it does not own.
            intent.setDataAndType(data, mimeType == null || mimeType.isEmpty() ? null : mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    public static void startChat(Context context, String emailOrRoomId, boolean isRoom, String text, Uri data,
                                 String mimeType) {
        Intent intent = createIntent(context, emailOrRoomId, isRoom, text, data, mimeType);
        // Starting an activity from a non-activity context, such as a service, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        settings = AppSettings.getInstance(this);
        // The theme must be set before super.onCreate so that the inflated views use it.
        setTheme(settings.getThemeStyle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setSupportActionBar(findViewById(R.id.toolbar));

        String target = getIntent().getStringExtra("EMAIL");
        List<User> contacts = new ArrayList<>();
        if (getIntent().getBooleanExtra(EXTRA_IS_ROOM, false)) {
            // For rooms, EMAIL holds the room id as decimal text, and Long.valueOf throws
            // NumberFormatException on anything else.
            chatRoomId = Long.valueOf(target);
            room = ChatRoom.findById(ChatRoom.class, chatRoomId);
            if (room != null)
                contacts = room.getUsers(this, settings);
        } else {
            // A missing EMAIL extra is stored as "" so that later calls on chatEmail never hit
            // null.
            chatEmail = target == null ? "" : target;
            contact = ContactManager.getInstance(this).getUserByEmail(chatEmail);
            contacts.add(contact);
        }
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(room != null ? room.getName() : contact.name);

        errorText = findViewById(R.id.txt_error);
        recyclerView = findViewById(R.id.rv_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation next to the input bar.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the same list object that loadMessages refills, so notifyDataSetChanged
        // is enough to show changes.
        adapter = new ChatAdapter(recyclerView, settings, messages, this, room != null, settings.getThemeColor(),
                new ArrayList<>(), settings.getDisplayName(), contacts, settings.isShowMiniPicture());
        adapter.setEventListener(this);
        adapter.setMemberClickListener(this);
        adapter.setAudioPlayerState(this);
        recyclerView.setAdapter(adapter);
        // Swiping a row calls onReply with that row's position.
        new ItemTouchHelper(new SwipeReplyCallback(this, this)).attachToRecyclerView(recyclerView);

        // The input stays enabled unless room.isAbandonate() is true, and the ASSISTANT comparison
        // lets this chat offer the assistant's tools.
        inputManager = new ChatInputManager(this, findViewById(R.id.rl_chat), findViewById(R.id.rl_type_content),
                this, ContextCompat.getColor(this, R.color.gray_active_icon), settings.isDarkTheme(),
                settings.getThemeColor(), false, true, room == null || !room.isAbandonate(), ASSISTANT.equals(chatEmail),
                Arrays.asList(ChatInputManager.ChatFeature.TEXT, ChatInputManager.ChatFeature.CAMERA,
                        ChatInputManager.ChatFeature.EMOJI, ChatInputManager.ChatFeature.EXTRAS));
        // Text shared into the chat only pre-fills the box; it is not sent until the user sends
        // it.
        String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null)
            inputManager.setMessageText(sharedText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These values are published only while the screen is in front; onPause clears active and
        // the input state.
        active = true;
        currentEmail = chatEmail;
        roomId = chatRoomId;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvotra.siju.actions.update_message");
        filter.addAction("com.elvotra.siju.actions.new_message");
        filter.addAction("com.elvotra.siju.actions.sendMessage");
        filter.addAction("com.elvotra.siju.actions.is_typing");
        filter.addAction("com.elvotra.siju.actions.contact_change");
        // From API 33 a receiver must declare whether it is exported; this one is not, so only
        // broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(chatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(chatReceiver, filter);
        // The list is reloaded on every resume because messages may have changed while the
        // receiver was unregistered.
        loadMessages();
        showPresence(false);
        MessagingController controller = MessagingController.getInstance(this, settings);
        controller.notifySync(settings);
        // Opening the chat marks its messages read, per room or per address, and a one-to-one chat
        // also sends the contact this user's state.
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
        // Clears the published input state so that no stale typing or recording state remains
        // after leaving.
        presenceState = ChatInputManager.InputState.BLANK;
        unregisterReceiver(chatReceiver);
        // The voice-note player is released and the field nulled, so the next playback starts from
        // null.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Reads this chat's messages from the store, oldest first. */
    private void loadMessages() {
        // The flag is cleared before reading, so a change flagged during the reload triggers
        // another reload on the next broadcast.
        messagesChanged = false;
        messages.clear();
        // Room messages are matched by roomID alone; one-to-one messages also need roomID = 0,
        // which keeps room messages from the same address out. Both queries order by id.
        if (room != null)
            messages.addAll(ChatMessage.find(ChatMessage.class, "roomID = ?", new String[]{String.valueOf(chatRoomId)},
                    null, "id", null));
        else
            messages.addAll(ChatMessage.find(ChatMessage.class, "email = ? AND roomID = 0", new String[]{chatEmail},
                    null, "id", null));
        adapter.notifyDataSetChanged();
        // Scrolls to the newest message after each reload.
        if (messages.size() > 0)
            recyclerView.scrollToPosition(messages.size() - 1);
    }

    /** The subtitle under the contact's name: "typing" or when the contact was last seen. */
    private void showPresence(boolean typing) {
        // Rooms show no subtitle at all.
        if (getSupportActionBar() == null || room != null)
            return;
        Long lastView = User.getLastView(chatEmail);
        // Typing takes precedence; otherwise the subtitle shows the last-seen time, or nothing
        // when that time is null or 0.
        getSupportActionBar().setSubtitle(typing ? getString(R.string.typing)
                : lastView != null && lastView > 0 ? ChatMessage.formatTime(lastView) : null);
    }

    /** Stores a new outgoing message (quoting the reply shown, if any) and hands it to the sender. */
    private void sendMessage(String text) {
        if (text == null || text.trim().isEmpty())
            return;
        // In a room the message's email is this account's address, in a one-to-one chat it is the
        // contact's; blank text sends nothing.
        ChatMessage message = new ChatMessage(this, true, text.trim(), room != null ? settings.getEmail() : chatEmail,
                2, "", chatRoomId);
        ChatMessage quoted = inputManager.getQuotedMessage();
        // The quote is attached before saving so that it is stored with the message, and the reply
        // bar is cleared so the next message is not quoted too.
        if (quoted != null) {
            message.setUniqueQuotedMessage(quoted.idUnique);
            inputManager.clearReply();
        }
        // The message is saved and shown before sending, so it appears in the list whatever
        // happens to the send.
        MainActivity.saveMessage(this, message);
        loadMessages();
        MessageSendService.startTextMessage(settings, this, message, true, true);
    }

    // ChatInputManager.ChatInputListener

    @Override
    /** A picture of the options' gallery strip was tapped: its path comes here and the picture goes out. */
    public void onMessageSent(String text) {
        // The argument is a file path here, and it goes out as an attachment with no caption.
        sendAttachment(text, "");
    }

    /** The options' gallery button: a picture of the gallery is picked and sent. */
    @Override
    public void onTextClicked() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(pick, null), REQUEST_ATTACH_FILE);
    }

    @Override
    public void onCameraClicked() {
        // The camera returns the applied picture's path as the "UPLOAD_MODEL" list (onActivityResult sends it).
        com.elvotra.siju.Camera.CameraActivity.startCameraForAction(this, "com.elvotra.siju.actions.send_image", false,
                settings.getThemeColor(), settings.isSijuLiteActive(), false, settings.isSoundTakePicture(), false);
    }

    /** The record button was let go: the voice note waits, with its length and size shown, to be sent or deleted. */
    @Override
    public void onAudioRecorded(TextView txtSize, String recordTime) {
        // Releasing the button with no recording in progress, for instance after a missing
        // permission, does nothing.
        if (recordingManager == null)
            return;
        recordingManager.stopRecording();
        txtSize.setText(recordTime + "  " + recordingManager.getSizeText());
        // RECORDTOSEND makes the next onInputStateReset send the saved recording.
        presenceState = ChatInputManager.InputState.RECORDTOSEND;
    }

    /** The record button is held: the microphone records into the cache (once RECORD_AUDIO is granted). */
    @Override
    public void onRecordStarted() {
        // Without the permission this call only requests it and returns without recording.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }
        presenceState = ChatInputManager.InputState.RECORDING;
        recordingManager = RecordingManager.create(this, null);
        recordingManager.startRecording();
    }

    @Override
    public void onRecordCancelled() {
        discardRecording();
    }

    @Override
    public void onRecordTooShort() {
        // A too-short recording is marked first, then stopped and deleted exactly like a cancelled
        // one.
        if (recordingManager != null)
            recordingManager.markLessThanSecond();
        discardRecording();
    }

    /**
     * Stops, deletes and drops the recorder, then resets the input state; when no recorder exists,
     * only the state is reset.
     */
    private void discardRecording() {
        if (recordingManager != null) {
            recordingManager.stopRecording();
            recordingManager.deleteRecording();
            recordingManager = null;
        }
        presenceState = ChatInputManager.InputState.BLANK;
    }

    /** Stores a new outgoing message carrying the file at path (its type from the extension) and sends it. */
    private void sendAttachment(String path, String text) {
        if (path == null || path.isEmpty())
            return;
        ChatMessage message = new ChatMessage(this, true, text, room != null ? settings.getEmail() : chatEmail, 2,
                path, chatRoomId);
        // The name and size are read from the file on disk; a missing file gives a size of 0.
        message.attachmentName = new java.io.File(path).getName();
        message.size = new java.io.File(path).length();
        MainActivity.saveMessage(this, message);
        loadMessages();
        MessageSendService.startFileMessage(this, message, 2, null);
    }

    /** The assistant's button (shown in the assistant's chat) opens its tools. */
    @Override
    public void onMentionClicked() {
        AiOptionsSheet.show(this, settings, this);
    }

    /** "Enviar contacto": a contact of the phone is picked and sent as its vCard. */
    @Override
    public void onContactClicked() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.ContactsContract.Contacts.CONTENT_URI),
                REQUEST_PICK_CONTACT);
    }

    /** Saves the picked contact's vCard in the attachments folder and sends it with the contact's name. */
    private void sendContact(Uri contactUri) {
        String name = null;
        String lookupKey = null;
        try (android.database.Cursor cursor = getContentResolver().query(contactUri, new String[]{
                android.provider.ContactsContract.Contacts.DISPLAY_NAME,
                android.provider.ContactsContract.Contacts.LOOKUP_KEY}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                lookupKey = cursor.getString(1);
            }
        }
        if (name == null || lookupKey == null)
            return;
        // Characters other than letters, digits, space, dot, underscore and hyphen become "_", so
        // "A/B" gives "A_B.vcf"; a contact whose cleaned name is the same overwrites that file.
        File vcard = new File(StorageUtils.getAttachmentsDir(), name.replaceAll("[^\\p{L}\\p{N} ._-]", "_") + ".vcf");
        // The vCard is fetched from the contacts provider by the contact's lookup key.
        try (java.io.InputStream in = getContentResolver().openInputStream(Uri.withAppendedPath(
                android.provider.ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey))) {
            vcard.getParentFile().mkdirs();
            Files.copy(in, vcard.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            // Any failure shows the exception text and sends nothing.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The contact's name becomes the message text, next to the .vcf file.
        sendAttachment(vcard.getAbsolutePath(), name);
    }

    /** "Adjuntar archivo": a file is picked and sent. */
    @Override
    public void onAttachFileClicked() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(pick, null), REQUEST_ATTACH_FILE);
    }

    /** The local path of a picked file; a file behind a content URI without one is copied to the attachments folder. */
    private String pickedFilePath(Uri uri) {
        String path = StorageUtils.getPathFromUri(this, uri);
        // A readable local file is used directly; anything else is copied so the message has a
        // file it can keep.
        if (path != null && new File(path).isFile())
            return path;
        // Fallback name when the provider reports no display name: file_ followed by the current
        // milliseconds.
        String name = "file_" + System.currentTimeMillis();
        try (android.database.Cursor cursor = getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                name = new File(cursor.getString(0)).getName();
        }
        File copy = new File(StorageUtils.getAttachmentsDir(), name);
        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
            copy.getParentFile().mkdirs();
            Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            // Returning null makes sendAttachment return without creating a message.
            return null;
        }
    }

    @Override
    public void onStickerSent(String stickerUrl) {
        // A sticker goes out as an ordinary text message whose text is its URL.
        sendMessage(stickerUrl);
    }

    /** A text on a coloured card (type 17): the colour, "#aarrggbb", goes in the message's valueJson. */
    @Override
    public void onMotionMessageSent(String sticket, String motion) {
        if (sticket == null || sticket.trim().isEmpty())
            return;
        ChatMessage message = new ChatMessage(this, true, sticket.trim(), room != null ? settings.getEmail() : chatEmail,
                2, "", chatRoomId);
        message.setType(17);
        // For example, a motion of "#ff336699" gives {"background":"#ff336699"}.
        message.valueJson = "{\"background\":\"" + motion + "\"}";
        MainActivity.saveMessage(this, message);
        loadMessages();
        MessageSendService.startTextMessage(settings, this, message, true, true);
    }

    /** Called before the input's state moves on; the text now in the box tells where it goes. */
    @Override
    public void onInputStateChanged(ChatInputManager.InputState previousState) {
        EditText input = findViewById(R.id.et_chat_message);
        // A non-empty box gives TYPING, and that state is what onInputStateReset checks before
        // sending the text.
        presenceState = input.getText().length() > 0 ? ChatInputManager.InputState.TYPING
                : ChatInputManager.InputState.BLANK;
    }

    /** The send button was tapped: typed text goes out as a message. */
    @Override
    public void onInputStateReset(ChatInputManager.InputState previousState) {
        // A recording waiting to be sent goes out first: it is saved, and the saved path is sent
        // after the recorder is deleted and dropped.
        if (presenceState == ChatInputManager.InputState.RECORDTOSEND && recordingManager != null) {
            String path = recordingManager.saveRecording();
            recordingManager.deleteRecording();
            recordingManager = null;
            sendAttachment(path, "");
        }
        // Text is sent only if the box held text before this reset; the box is emptied before
        // sending.
        if (previousState == ChatInputManager.InputState.TYPING) {
            EditText input = findViewById(R.id.et_chat_message);
            String text = input.getText().toString();
            input.setText("");
            sendMessage(text);
        }
        // The state always returns to BLANK after a send, so the next reset sends nothing.
        presenceState = ChatInputManager.InputState.BLANK;
    }

    // ChatAdapter.ChatListener

    @Override
    public void onMessageClick(ChatMessage message, int position) {
    }

    /** The options of one message; each choice comes back through MessageOptionsDialog.ThreadListener. */
    @Override
    public void onMessageLongClick(ChatMessage message, int position) {
        // Types 1 and 5 count as text here, which enables the text options.
        boolean text = message.type == 1 || message.type == 5;
        // Whether the message is this account's and in state 0, and whether its sender is
        // ASSISTANT, decide which options appear; each choice returns through one of the
        // onThreadOption methods.
        new MessageOptionsDialog(settings, this, "", Collections.singletonList(message), null, null, message.email,
                text, true, message.canBeQuoted(), message.isMe && message.state == 0, false, false, false,
                false, false, true, false, false, message.canBeQuoted(), message.type == 1 && !ASSISTANT.equals(message.email),
                message.type == StorageUtils.TYPE_IMAGE, false, null, null, null, null, this);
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
        // findPositionById maps the quoted message's id to its adapter row.
        recyclerView.scrollToPosition(adapter.findPositionById(uuid));
    }

    // SwipeReplyCallback.OnReplyListener

    /** Shows the swiped message as the quote of the next message. */
    @Override
    public void onReply(int pos) {
        ChatMessage message = adapter.getMessageAt(pos);
        // The author shown in the quote is this account's display name for its own messages,
        // otherwise the contact's name.
        String author = message.isMe ? settings.getDisplayName()
                : ContactManager.getInstance(this).getUserByEmail(message.email).name;
        inputManager.showReply(author, message, ContextCompat.getColor(this, R.color.colorAccent));
        // The swiped row is rebound so it redraws after the swipe.
        adapter.notifyItemChanged(pos);
    }

    // MessageOptionsDialog.ThreadListener: the options of one message

    /** Details: when the message was sent, received and seen. */
    @Override
    public void onThreadOptionA(ChatMessage chat, Dialog dialog) {
        StringBuilder details = new StringBuilder("Enviado: ").append(ChatMessage.formatTime(chat.dateTime));
        // The received and seen lines are added only when those times are known and positive.
        if (chat.timeReceive != null && chat.timeReceive > 0)
            details.append("\nRecibido: ").append(ChatMessage.formatTime(chat.timeReceive));
        if (chat.timeSeen != null && chat.timeSeen > 0)
            details.append("\nVisto: ").append(ChatMessage.formatTime(chat.timeSeen));
        new AlertDialog.Builder(this).setTitle(R.string.details).setMessage(details)
                .setPositiveButton(R.string.OK, null).show();
    }

    /** Delete: the messages leave the store and the list. */
    @Override
    public void onThreadOptionA(List<ChatMessage> chats, Dialog dialog) {
        // Each message is deleted from the store, then the list is rebuilt from the store.
        for (ChatMessage chat : chats)
            chat.delete();
        loadMessages();
    }

    /** Resend: the contact picker chooses who gets a copy (onActivityResult sends it). */
    @Override
    public void onThreadOptionB(ChatMessage chat, Dialog dialog) {
        Intent intent = new Intent(this, ContactPickerActivity.class);
        intent.setAction("com.elvotra.siju.actions.resend_message");
        // The message travels in the intent and comes back in the result's MESSAGE extra.
        intent.putExtra("MESSAGE", chat);
        startActivityForResult(intent, REQUEST_RESEND);
    }

    /** Retry: a message that failed goes to the sender again. */
    @Override
    public void onThreadOptionB(List<ChatMessage> chats, Dialog dialog) {
        for (ChatMessage chat : chats)
            MessageSendService.startTextMessage(settings, this, chat, true, true);
    }

    /** Copy: the text goes to the clipboard. */
    @Override
    public void onThreadOptionC(ChatMessage chat, Dialog dialog) {
        ClipboardHelper.create(this).copyToClipboard("", chat.message);
    }

    /**
     * Translate: the message waits for its translation (Language.pendingStatus) while the assistant
     * is asked for it in the last language pair of the translator; the assistant's reply (subject
     * Language.translateTitle) names the message and brings the translated text.
     */
    @Override
    public void onThreadOptionD(ChatMessage chat, Dialog dialog) {
        TranslateSettingsManager.init(this);
        Language pair = TranslateSettingsManager.getInstance().getPair();
        String[] languages = getResources().getStringArray(R.array.languages_entries);
        // The pair's getTextRes and getIconRes are used as indexes into languages_entries to get
        // the source and target language names.
        requestTranslation(chat, languages[pair.getTextRes()], languages[pair.getIconRes()], chat.message);
    }

    /** Reply: the message is quoted by the next one. */
    @Override
    public void onThreadOptionE(ChatMessage chat, Dialog dialog) {
        onReply(adapter.findPositionById(chat.getId()));
    }

    /** Save to gallery: a copy of the picture goes to the pictures folder. */
    @Override
    public void onThreadOptionF(ChatMessage chat, Dialog dialog) {
        // The copy keeps its file name and replaces a picture with the same name in the pictures
        // folder.
        File picture = new File(chat.attachmentPath);
        try {
            File folder = new File(StorageUtils.getImagesPath());
            folder.mkdirs();
            Files.copy(picture.toPath(), new File(folder, picture.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** New conversation: the chat of the message's sender. */
    @Override
    public void onThreadOptionG(ChatMessage chat, Dialog dialog) {
        startChat(this, chat.email, false, "", null, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_CONTACT && resultCode == RESULT_OK && data != null && data.getData() != null)
            sendContact(data.getData());
        if (requestCode == REQUEST_ATTACH_FILE && resultCode == RESULT_OK && data != null && data.getData() != null)
            sendAttachment(pickedFilePath(data.getData()), "");
        // Each path in the camera's UPLOAD_MODEL list becomes its own attachment message.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null
                && data.getStringArrayListExtra("UPLOAD_MODEL") != null)
            for (String path : data.getStringArrayListExtra("UPLOAD_MODEL"))
                sendAttachment(path, "");
        // The resend picker returns RESEND, the message and the chosen addresses. Each address
        // gets a new stored one-to-one copy with room id 0 that keeps the original's attachment
        // path.
        if (requestCode == REQUEST_RESEND && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("RESEND", false)) {
            ChatMessage original = data.getParcelableExtra("MESSAGE");
            for (String email : data.getStringArrayListExtra("EMAILS")) {
                ChatMessage copy = new ChatMessage(this, true, original.message, email, 2,
                        original.attachmentPath == null ? "" : original.attachmentPath, 0L);
                MainActivity.saveMessage(this, copy);
                MessageSendService.startTextMessage(settings, this, copy, true, true);
            }
        }
    }

    // AiOptionsSheet.SelectionListener: each tool asks the assistant by a message in its chat,
    // headed by the name of its service (content.Categories); the answers arrive as its messages.

    @Override
    public void onJokesSelected() {
        askAssistant("Chistes", null);
    }

    @Override
    public void onSignSelected(String sign) {
        // For example, picking the sign "Aries" sends "Horóscopo: Aries" to the assistant.
        askAssistant("Horóscopo: " + sign, null);
    }

    @Override
    public void onProvinceSelected(String province, String pais) {
        // The weather request is sent as "Tiempo: " followed by the province, a comma and the
        // country.
        askAssistant("Tiempo: " + province + ", " + pais, null);
    }

    /** The translator's text is itself the message that the translation replaces. */
    @Override
    public void onTranslate(String pairFrom, String pairTo, String text) {
        requestTranslation(null, pairFrom, pairTo, text);
    }

    /** The directory is a list of links in the sheet; nothing goes to the assistant. */
    @Override
    public void onDirectorySelected() {
    }

    @Override
    public void onSearch(String query) {
        askAssistant("Wiki: " + query, null);
    }

    /**
     * Asks the assistant to translate: a message of another chat waits for the translation of its
     * text, which the request quotes; without one, the request itself waits for it.
     */
    private void requestTranslation(ChatMessage original, String from, String to, String text) {
        // Translating an existing message reuses it as the waiting row, while a request typed in
        // the translator becomes its own waiting row.
        ChatMessage waiting = original != null ? original
                : new ChatMessage(this, true, "Traductor: " + from + " - " + to + ": " + text, ASSISTANT, 2, "", 0L);
        // The row is marked pending with the target language's id before it is stored.
        waiting.messageT = Language.pendingStatus;
        waiting.language = Language.getLanguageId(to);
        if (original != null) {
            // The existing message is saved again with its pending mark, and the request quotes
            // its idUnique so the assistant's reply can name it.
            original.save();
            askAssistant("Traductor: " + from + " - " + to + ": " + text, original.idUnique);
        } else {
            // Without an original, the request row is saved and sent directly, and it waits for
            // its own translation.
            MainActivity.saveMessage(this, waiting);
            MessageSendService.startTextMessage(settings, this, waiting, true, true);
        }
        // Reloads so that the pending mark or the new request shows at once.
        loadMessages();
    }

    /** A message to the assistant (quoting quotedId, if any), stored in its chat and sent. */
    private void askAssistant(String text, String quotedId) {
        // Room id 0 keeps assistant requests in the assistant's one-to-one chat, even when they
        // are asked from a room.
        ChatMessage request = new ChatMessage(this, true, text, ASSISTANT, 2, "", 0L);
        if (quotedId != null)
            request.setUniqueQuotedMessage(quotedId);
        MainActivity.saveMessage(this, request);
        MessageSendService.startTextMessage(settings, this, request, true, true);
        // Reloads so that the request shows at once when this is the assistant's chat.
        loadMessages();
    }

    // ChatAdapter.MemberClickListener: a room member's avatar opens that user's options

    @Override
    public void onMemberClick(final User member) {
        // Every option in the sheet acts on the tapped member's address.
        UserOptionsSheet.show(this, settings, UserOptionsSheet.OptionsType.OPTIONS_ROOM_USER, member,
                new UserOptionsSheet.Listener() {
                    @Override
                    public void onStartChat() {
                        startChat(ChatActivity.this, member.email, false, "", null, "");
                    }

                    @Override
                    public void onViewProfile() {
                        // The member's profile opens for result under REQUEST_VIEW_PROFILE.
                        ContactDetailActivity.launch(ChatActivity.this, member.email, REQUEST_VIEW_PROFILE);
                    }

                    @Override
                    public void onBlock() {
                        BlackListActivity.addToBlackList(ChatActivity.this, member.email);
                    }

                    @Override
                    public void onUnblock() {
                        // Unblocking clears the blacklist flag directly, while blocking goes
                        // through BlackListActivity.
                        User.setBlackList(ChatActivity.this, member.email, false);
                    }
                });
    }
}
