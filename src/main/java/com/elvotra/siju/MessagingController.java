/*
 * Runs the app's mail-backed chat. It parses incoming mail bodies into ChatMessage rows using line
 * markers, and stores raw mails as EmailMessage rows with files. It sends confirmations, group
 * notices and outbox mail over SMTP, and reports results to MailOperationListener instances. The
 * single instance from getInstance owns one background thread that drains a priority queue of
 * QueuedTask runnables: runRemote queues urgent tasks, runRemoteLater normal ones, and each class
 * runs in the order it was queued. Public entry points mostly wrap private workers in such tasks,
 * while the receive and parse methods run on the caller's thread and share database rows and
 * static ChatActivity flags with the UI.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import com.elvotra.siju.Auth.Auth;
import com.elvotra.siju.content.Language;
import com.elvotra.siju.ProvidersEmails.GmailListener;
import com.elvotra.siju.ProvidersEmails.GmailManager;
import com.elvotra.siju.ProvidersEmails.MessagesJobIntentService;
import com.elvotra.siju.stickers.util.StickerLookup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;

public class MessagingController {
    private static final Set<MessageFlag> supportedFlags =
            EnumSet.of(MessageFlag.SEEN, MessageFlag.FLAGGED, MessageFlag.ANSWERED, MessageFlag.FORWARDED);
    private static final String logTag = MessagingController.class.getSimpleName();
    /**
     * Created lazily by getInstance under the class lock; the Context and AppSettings of that
     * first call stay with the controller for the life of the process.
     */
    private static MessagingController instance = null;
    /**
     * Process-wide counter that gives every QueuedTask its creation order, used as the tie-breaker
     * so tasks of equal urgency run first-in first-out.
     */
    private static AtomicInteger sequence = new AtomicInteger(0);
    /**
     * Registry fed by registerListener with every non-null listener; the constructor also adds it
     * to listeners, so it receives the events dispatched through listenersWith.
     */
    private final ListenerRegistry callbacks;
    /**
     * Copy-on-write so the worker thread can iterate while the UI adds or removes listeners,
     * without ConcurrentModificationException; each loop works on a snapshot.
     */
    private final Set<MailOperationListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Target of every system notification call here: new mail lists, chat messages with a code,
     * send errors, cancel and mark-read.
     */
    private final NotificationChannelManager syncer;
    private final Context context;
    /**
     * Account of the first getInstance call; used by methods that take no account argument, such
     * as loadMessageBody, markEmailMessagesRead and the seen-receipt check in saveChatAndNotify.
     */
    private final AppSettings account;
    /**
     * Unbounded priority queue drained only by processQueue; its order comes from
     * QueuedTask.compareWith, not from insertion alone.
     */
    private final BlockingQueue<QueuedTask> taskQueue = new PriorityBlockingQueue<>();
    /**
     * Shared callback for every send started by sendPendingConfirmationsSync on non-Nauta
     * accounts; success and failure are handled the same way, so either outcome records the source
     * items as confirmed.
     */
    private static final GmailListener sendCallback = new GmailListener() {

        @Override
        public void onEmailSent(Context context, AppSettings account, List<ChatMessage> messagesSent, List<ChatMessage> sourceItems) {
            Log.d("Send Message", "Success");
            // An empty source list leaves nothing to record. getInstance returns the existing
            // singleton here, so the account argument matters only if no instance exists yet.
            if (sourceItems.size() > 0) {
                MessagingController.getInstance(context, account).updateConfirmedFlags(sourceItems);
            }
        }

        @Override
        public void onEmailFailed(Context context, AppSettings account, List<ChatMessage> messagesSent, List<ChatMessage> sourceItems, Exception error) {
            Log.d("Send Message", error.getMessage());
            if (sourceItems.size() > 0) {
                MessagingController.getInstance(context, account).updateConfirmedFlags(sourceItems);
            }
        }
    };

    @VisibleForTesting
    MessagingController(Context context, NotificationChannelManager syncer, ContactManager contactManager, AppSettings account) {
        callbacks = new ListenerRegistry();
        this.context = context;
        this.syncer = syncer;
        this.account = account;

        // The only consumer of taskQueue; it never ends, because processQueue loops forever.
        Thread thread = new Thread(this::run);
        thread.setName("MessagingController");
        thread.start();
        // Registers the ListenerRegistry as an ordinary listener, so every event dispatched
        // through listenersWith also reaches it.
        addListener(callbacks);
    }

    /**
     * Persists a MimeMessage as an EmailMessage row in the given folder. The raw bytes go to a
     * file under the messages dir, the preview is the first text body, and attachment metadata
     * becomes EmailPart rows. The uid and the system flags read from the message are stored. The
     * incomplete argument is not read: every row starts with isMessageIncomplete true. Input that
     * is not a MimeMessage raises Error.
     */
    private EmailMessage saveLocalMessage(final AppSettings account, long uid,
                                   final int folder, final Message message, boolean incomplete) throws MessagingException {
        if (!(message instanceof MimeMessage)) {
            throw new Error("LocalStore can only store Messages that extend MimeMessage");
        }
        EmailMessage localMessage = null;

        // Only the first Message-ID value is used; a row that already holds it is replaced below,
        // which is how resolveMessage keeps one row per draft.
        String[] sentMessageId = message.getHeader("Message-ID");
        String messageId = null;
        if (sentMessageId != null && sentMessageId.length > 0) {
            messageId = sentMessageId[0];
        }

        if (EmailMessage.find(EmailMessage.class, "id_content=?", messageId).size() > 0) {
            localMessage = EmailMessage.find(EmailMessage.class, "id_content=?", messageId).get(0);
        }

        // Removes the old row's body file, its EmailPart rows and the row itself, and resets
        // localMessage, so a new row is always built further down.
        if (localMessage != null) {
            deleteFileAndMessage(localMessage.getId(), localMessage.getBody());
            localMessage = null;
        }

        List<String> senders = new ArrayList<>();
        Address[] addresses = message.getFrom();
        if (addresses != null) {
            for (Address addr : addresses) {
                // Assumes every address is an InternetAddress; any other Address type throws
                // ClassCastException out of the method, as in the three lists below.
                InternetAddress i = (InternetAddress) addr;
                senders.add(i.toUnicodeString().replaceAll("\"", "\\\""));
            }
        }

        List<String> recipients = new ArrayList<>();
        Address[] recipientAddrs = message.getRecipients(Message.RecipientType.TO);
        if (recipientAddrs != null) {
            for (Address addr : recipientAddrs) {
                InternetAddress i = (InternetAddress) addr;
                recipients.add(i.toUnicodeString().replaceAll("\"", "\\\""));
            }
        }

        ArrayList<String> recipientsCc = new ArrayList<>();
        Address[] recipientCcAddrs = message.getRecipients(Message.RecipientType.CC);
        if (recipientCcAddrs != null) {
            for (Address addr : recipientCcAddrs) {
                InternetAddress i = (InternetAddress) addr;
                recipientsCc.add(i.toUnicodeString().replaceAll("\"", "\\\""));
            }
        }

        List<String> recipientsBcc = new ArrayList<>();
        Address[] recipientBccAddrs = message.getRecipients(Message.RecipientType.BCC);
        if (recipientBccAddrs != null) {
            for (Address addr : recipientBccAddrs) {
                InternetAddress i = (InternetAddress) addr;
                recipientsBcc.add(i.toUnicodeString().replaceAll("\"", "\\\""));
            }
        }
        // Stays 0 when the message has no Date header, and that 0 then also seeds generateRandomId
        // for the file name.
        long sentDate = 0;

        if (message.getSentDate() != null)
            sentDate = message.getSentDate().getTime();

        String subject = message.getSubject();

        boolean answered = false;
        boolean deleted = false;
        boolean draft = false;
        boolean flagged = false;
        boolean recent = false;
        boolean seen = false;

        // Only system flags are examined; user-defined flags on the message are not copied into
        // the row.
        Flags flags = message.getFlags();
        StringBuffer flagList = new StringBuffer();

        boolean first = true;


        for (int i = 0; i < flags.getSystemFlags().length; i++) {

            Flags.Flag flag = flags.getSystemFlags()[i];
            if (flag == Flags.Flag.ANSWERED) {
                answered = true;
            } else if (flag == Flags.Flag.DELETED) {
                deleted = true;
            } else if (flag == Flags.Flag.DRAFT) {
                draft = true;
            } else if (flag == Flags.Flag.FLAGGED) {
                flagged = true;
            } else if (flag == Flags.Flag.RECENT) {
                recent = true;
            } else if (flag == Flags.Flag.SEEN) {
                seen = true;
            }
            if (first) {
                first = false;
            }

        }


        // Messages stored in folder 4 are always drafts
        if (folder == 4) {
            draft = true;
        }

        // Builds the body file name from the sent time and the first sender, so the message needs
        // at least one From address or get(0) throws.
        String idContent = MainActivity.generateRandomId(sentDate, senders.get(0));
        // writeMessageToFile returns the path even when writing failed, so the row always points
        // at a path that may hold no file.
        String uniqueID = writeMessageToFile(message, idContent);
        String previewText = "";
        try {
            // An unreadable body leaves the preview as the empty string instead of failing the
            // save.
            previewText = getTextBody(message);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int attachmentsCant = AttachmentCounter.getInstance().countAttachments(message);

        // Sorted before joining so the same set of addresses always gives the same text; e.g.
        // [b@x, a@x] is stored as "a@x,b@x".
        Collections.sort(senders);
        String senderList = android.text.TextUtils.join(",", senders);
        Collections.sort(recipients);
        String recipientsList = android.text.TextUtils.join(",", recipients);
        Collections.sort(recipientsCc);
        String recipientsListCc = android.text.TextUtils.join(",", recipientsCc);
        Collections.sort(recipientsBcc);
        String recipientsListBcc = android.text.TextUtils.join(",", recipientsBcc);
        long uID = uid;

        int size = message.getSize();
        //Save message content
        if (localMessage == null) {
            localMessage = new EmailMessage(senderList, subject, sentDate, uID, 0, uniqueID, recipientsList, recipientsListCc, recipientsListBcc, size);
            // Always marked incomplete at first; loadMessageBody clears this after it has
            // downloaded the full message.
            localMessage.isMessageIncomplete = true;
            localMessage.folder = folder;
            localMessage.setId_content(messageId);
            localMessage.setAnswered(answered);
            localMessage.setDeleted(deleted);
            localMessage.setDraft(draft);
            localMessage.setSeen(seen);
            localMessage.setmPreviewText(previewText);
            localMessage.setFlagged(flagged);
            localMessage.setRecent(recent);
            localMessage.setAttachmentCant(attachmentsCant);
            // save() assigns the id that the EmailPart rows use as their root, so it must come
            // before saveAttachments.
            localMessage.save();

            if (attachmentsCant > 0) {
                // Parts only when AttachmentCounter saw at least one; getAttachments drops parts
                // that toAttachment maps to null, so fewer rows than counted may appear.
                saveAttachments(localMessage, getAttachments(message, true));
            }
        }
        return localMessage;
    }


    /**
     * Applies a group event to the local ChatRoom keyed by codeUnique and records a type-9 system
     * ChatMessage describing it. It returns null when the event is dropped. That happens for an
     * unknown room while rooms are disabled: the room is still saved, marked abandoned and
     * deleted, so later events find it and stop at the deleted check. It also happens for a room
     * already deleted.
     */
    private ChatRoom handleGroupInvite(AppSettings account, int type, ChatRoom chatRoom, String email) {
        List<ChatRoom> chatRooms = ChatRoom.find(ChatRoom.class, "codeUnique=?", chatRoom.codeUnique);
        ChatRoom existanceChatRoom = chatRooms.size() == 0 ? null : chatRooms.get(0);
        if (existanceChatRoom == null) {
            if (!account.isAllowRooms()) {
                chatRoom.setAbandonate(true);
                chatRoom.setDeleted(true);
                chatRoom.save();
                return null;
            } else {
                // First sight of a room counts as creation: the text always uses code 2352,
                // whatever type arrived.
                chatRoom.save();
                String message = buildGroupEventText(2352, chatRoom, "");
                // System message sent as the own address in state 3, with no unique id; type 9
                // makes buildPreviewText show the text unchanged.
                ChatMessage chatMessage = new ChatMessage(context, false, message,
                        account.getEmail(), 3, "",
                        chatRoom.getId());
                chatMessage.type = 9;
                chatMessage.save();
                // No caller listener is passed, so only registered listeners hear it; notification
                // is requested with type -1.
                saveChatAndNotify(account, chatMessage, null, true, -1);
                return chatRoom;
            }
        } else {
            if (existanceChatRoom.isDeleted()) {
                return null;
            }
            // The member list is edited as a local copy and written back with setEmails below.
            List<String> emails = existanceChatRoom.getEmails(context);
            switch (type) {
                // Join adds the address only once, so a repeated join event does not duplicate the
                // member.
                case 2350:
                    if (!emails.contains(email))
                        emails.add(email);
                    break;
                // Leave removes the member. When it is the own account, the room is flagged
                // abandoned, which processEmailContent later uses to drop that room's mails.
                case 2351:
                    emails.remove(email);
                    if (account.getEmail().equals(email)) {
                        existanceChatRoom.setAbandonate(true);

                    }
                    break;
                // Rename is honoured only when the event names the room admin.
                case 2355:
                    if (email.equals(existanceChatRoom.getAdmin()))
                        existanceChatRoom.setName(chatRoom.getName());
                    break;
            }
            // The own address is never kept in the stored member list, whatever the event carried.
            emails.remove(account.getEmail());
            existanceChatRoom.setEmails(emails);
            // The name from the incoming room object is written on every event type, not just on
            // renames.
            existanceChatRoom.setName(chatRoom.getName());
            existanceChatRoom.save();
            String message;
            // Own departure uses a fixed text instead of buildGroupEventText.
            if (type == 2351 && account.getEmail().equals(email)) {
                message = "Saliste del grupo";
            } else {
                message = buildGroupEventText(type, existanceChatRoom, email);
            }
            ChatMessage chatMessage = new ChatMessage(context, false, message,
                    account.getEmail(), 3, "",
                    existanceChatRoom.getId());
            chatMessage.type = 9;
            chatMessage.save();
            saveChatAndNotify(account, chatMessage, null, true, -1);
            return existanceChatRoom;
        }
    }

    /**
     * Delegates to the AttachmentFactory singleton; null input gives null, which getAttachments
     * filters out.
     */
    public static AttachmentViewInfo toAttachment(MimeBodyPart mimeBodyPart, boolean isBodyCorrect) throws MessagingException {
        if (mimeBodyPart == null) return null;
        AttachmentFactory mAttachmentFactory = AttachmentFactory.getInstance();
        return mAttachmentFactory.create(mimeBodyPart, isBodyCorrect);

    }

    /**
     * Lazily builds the one controller with the application context, so no Activity is held. The
     * account of the first call is kept for good, and later account arguments are ignored.
     */
    public synchronized static MessagingController getInstance(Context context, AppSettings account) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            NotificationChannelManager channelManager = NotificationChannelManager.create(appContext);
            ContactManager contactManager = ContactManager.getInstance(context);
            instance = new MessagingController(appContext, channelManager, contactManager, account);
        }
        return instance;
    }

    /**
     * Returns the sentence for a group event code, or the empty string for codes not listed. The
     * member list is first joined as "a, b." but only code 2352 uses it; e.g. members [a@x, b@x]
     * give the creation text followed by "a@x, b@x.".
     */
    private String buildGroupEventText(int type, ChatRoom chatRoom, String email) {
        String message = "";
        // getEmails is called several times per step, so the member list is read again on each
        // iteration.
        for (int i = 0; i < chatRoom.getEmails(context).size(); i++) {
            message += i == chatRoom.getEmails(context).size() - 1 ? chatRoom.getEmails(context).get(i) + "." : chatRoom.getEmails(context).get(i) + ", ";
        }
        // Group event codes: 2350 joined, 2351 left, 2352 created, 2354 accepted, 2355 renamed
        switch (type) {

            case 2352:
                message = "Se creó un grupo contigo, " + message;
                break;

            case 2354:
                message = email + " aceptó estar en el grupo";
                break;
            case 2355:
                message = email + " cambió el asunto a " + '"' + chatRoom.getName() + '"';
                break;
            case 2350:
                message = email + " entró en el grupo";
                break;
            case 2351:
                message = email + " abandonó el grupo";
                break;
            default:
                return "";
        }
        return message;
    }

    /**
     * Returns the first text/plain part prefixed by a newline, or the empty string if there is
     * none. Nested multiparts are not searched, and the loop stops at the first match.
     */
    private String getTextFromMultipart(MimeMultipart multipart) throws MessagingException, IOException {


        String result = "";
        int count = 0;
        count = multipart.getCount();

        for (int i = 0; i < count; i++) {
            BodyPart bodyPart = multipart.getBodyPart(i);
            if (bodyPart.isMimeType("text/plain")) {
                Log.d("getTextFromMimeMu", "text/html");
                result = "\n" + bodyPart.getContent();
                break;
            }

        }

        return result;

    }

    /**
     * Collects view info for every part that MessageParts reports as an attachment. Each part is
     * cast to MimeBodyPart, so a part of another type throws ClassCastException. isBodyCorrect is
     * passed to the factory unchanged.
     */
    public static List<AttachmentViewInfo> getAttachments(Message message, boolean isBodyCorrect) throws MessagingException {
        List<AttachmentViewInfo> attachments = new ArrayList<>();
        List<Part> attachmentParts = MessageParts.getAttachmentParts(message);

        for (int i = 0; i < attachmentParts.size(); i++) {
            MimeBodyPart part = (MimeBodyPart) attachmentParts.get(i);
            AttachmentViewInfo attachment = toAttachment(part, isBodyCorrect);
            if(attachment != null) {
                attachments.add(attachment);
            }
        }

        return attachments;
    }

    /**
     * Sets DELETED on the server copy identified by the stored UID through SijuMailService;
     * deleteMessage uses it under the ON_DELETE policy.
     */
    private static void markRemoteDeleted(EmailMessage email) {
        SijuMailService.setMessageFlag(email.getUIDEmail(), Flags.Flag.DELETED, true, GmailManager.WatchType.NEW_MESSAGES);
    }


    /**
     * Runs on the worker thread. Every listener, plus the caller's, first gets onInit; then
     * favorites are loaded and delivered through onMessagesLoaded, so onInit always comes first.
     */
    private void notifyFavoritesLoaded(MailOperationListener listener, Context context) {

        for (MailOperationListener l : listenersWith(listener)) {
            l.onInit();
        }

        List<User> favorites = ContactManager.getInstance(context).getFavorites();

        for (MailOperationListener l : listenersWith(listener)) {
            l.onMessagesLoaded(favorites);
        }
    }

    /**
     * Worker for sendGroupInfoRoom. It applies the event locally, optionally mails it to the
     * members, then reports through the listeners. A null result from handleGroupInvite stops
     * everything, so dropped events are never mailed or reported.
     */
    private void processGroupEvent(AppSettings account, int type, ChatRoom chatRoom, String email, boolean sendMail, MailOperationListener listener) {
        ChatRoom chatRoomResult = handleGroupInvite(account, type, chatRoom, email);
        if (chatRoomResult == null) {
            return;
        }

        try {
            // Listeners get onMessageSent with folder "0" and the room id whether or not mail was
            // sent; only a MessagingException from sendGroupMail turns this into onMessageFailed.
            if (sendMail)
                sendGroupMail(account, chatRoomResult, type, email);
            for (MailOperationListener l : listenersWith(listener)) {
                l.onMessageSent(account, "0", String.valueOf(chatRoomResult.getId() != 0 ? chatRoomResult.getId() : chatRoomResult.getId()));
            }

        } catch (MessagingException e) {
            e.printStackTrace();
            for (MailOperationListener l : listenersWith(listener)) {
                l.onMessageFailed(account, "0", "0", e);
            }
        }

        // After a creation event the own account also mails acceptance (2354) to the members; a
        // failure of this second mail is ignored.
        if (type == 2352) {
            try {
                sendGroupMail(account, chatRoomResult, 2354, account.getEmail());
            } catch (MessagingException e) {

            }
        }

    }

    /**
     * Moves an outbox row to folder 6 and tells ContactSyncer; the account and isNotification
     * arguments are not read.
     */
    private void moveToTrash(AppSettings account, EmailMessage email, boolean isNotification) {

        email.setFolder(6);
        email.save();

        ContactSyncer syncerUser = new ContactSyncer();
        syncerUser.notifyEmailMoved(context, email);
    }

    /**
     * Fetches the server mail behind the chat message with this uID, saves its first attachment
     * into the attachments dir, and marks the chat message complete. It then broadcasts
     * update_message so open screens refresh. Every failure is reported through onMessageFailed to
     * the caller and the registered listeners.
     */
    private void downloadAttachment(AppSettings account, String folder, Long uid, MailOperationListener listener) {
        try {

            List<ChatMessage> chats = ChatMessage.find(ChatMessage.class, "uID=?", String.valueOf(uid));

            // No chat message carries this uID, so there is nothing to attach the file to.
            if (chats.size() == 0) {
                for (MailOperationListener l : listenersWith(listener)) {
                    l.onMessageFailed(account, folder, uid.toString(), new Exception("Ocurrió un error obteniendo el mensaje"));
                }
                return;
            }

            ChatMessage chatMessage = chats.get(0);

            Message message = SijuMailService.fetchMessage(account, chatMessage.getuID(), "", GmailManager.WatchType.NEW_MESSAGES);
            // Server copy gone: state 2 is stored, the same value the parsers use for a missing
            // attachment, and the UI is told to reload.
            if (message == null) {
                chatMessage.attachmentState = 2;
                chatMessage.save();
                ChatActivity.messagesChanged = true;
                for (MailOperationListener l : listenersWith(listener)) {
                    l.onMessageFailed(account, folder, uid.toString(), new Exception(""));
                }
                return;
            }

            // DELETED is set on the server copy before the attachment is saved, and stays set even
            // if saving fails below.
            message.setFlag(Flags.Flag.DELETED, true);
            try {
                MimeBodyPart mimeBodyPart = findAttachmentPart(message);
                // A mail with no attachment part still ends complete in state 0, but without an
                // attachment path.
                if (mimeBodyPart != null) {
                    // Only the last path element of the sender's file name is used; e.g.
                    // "dir/x.jpg" becomes "x.jpg", and "." or ".." are rejected by
                    // attachmentFileName.
                    String attachmentFile = attachmentFileName(mimeBodyPart.getFileName());
                    mimeBodyPart.saveFile(StorageUtils.getAttachmentsDir() + File.separator + attachmentFile);
                    chatMessage.setAttachmentPath(StorageUtils.getAttachmentsDir() + File.separator + attachmentFile);
                }

                // State 0 and incomplete false mark the attachment as present; messagesChanged
                // tells ChatActivity to reload its list.
                chatMessage.attachmentState = 0;
                chatMessage.setIncomplete(false);
                chatMessage.save();
                ChatActivity.messagesChanged = true;

                Intent i = new Intent();
                i.setAction("com.elvotra.siju.actions.update_message");
                i.putExtra(IntentKeys.ExtraKeys.MESSAGE, chatMessage);
                context.sendBroadcast(i);

            } catch (Exception e) {
                for (MailOperationListener l : listenersWith(listener)) {
                    l.onMessageFailed(account, folder, uid.toString(), e);
                }
            }
        } catch (MessagingException e) {
            for (MailOperationListener l : listenersWith(listener)) {
                l.onMessageFailed(account, folder, uid.toString(), e);
            }
        }

    }

    /**
     * Reduces a file name taken from mail to its last path element, so the saved file lands
     * directly in the chosen dir; e.g. "a/b/c.pdf" gives "c.pdf". Null passes through as null, and
     * names that reduce to empty, "." or ".." raise IOException.
     */
    private static String attachmentFileName(String fileName) throws IOException {
        if (fileName == null) {
            return null;
        }
        String name = new File(fileName).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            throw new IOException("Invalid attachment file name: " + fileName);
        }
        return name;
    }

    /**
     * Best effort: null is ignored, and both a false result and any exception are discarded.
     */
    private void deleteFile(File fileToDelete) {
        if (fileToDelete != null) {
            try {
                fileToDelete.delete();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Queues the task as urgent: it runs before every non-urgent task still waiting, and after
     * urgent ones queued earlier.
     */
    private void runRemote(String description, MailOperationListener listener, Runnable promise) {
        enqueueTask(taskQueue, description, listener, promise, true);
    }

    /**
     * Applies a delivery or seen confirmation to the own sent message with this unique id: state 5
     * when confirm is true, else 4. The times are filled only while unset, so the first
     * confirmation's time sticks.
     */
    private void markMessageConfirmed(String idUnique, Boolean confirm, Long messageReceivedTime, String emailAddress) {
        List<ChatMessage> messageList = ChatMessage.find(ChatMessage.class, "idUnique = ? AND isMe=1", idUnique);
        if (messageList.size() > 0) {
            ChatMessage message = messageList.get(0);
            message.state = confirm ? 5 : 4;
            if (confirm) {
                if (message.timeSeen == null) {
                    message.timeSeen = messageReceivedTime;
                }
            }
            if (message.timeReceive == null) {
                message.timeReceive = messageReceivedTime;
            }
            message.save();


            ChatActivity.messagesChanged = true;
            // The contact's newest incoming message gives a cut-off id. Own state-4 messages to
            // the same address below it are raised to 5; e.g. newest incoming id 120 turns own
            // rows 100 and 115 into 5, but not 130.
            List<ChatMessage> messagesWithEmail = ChatMessage.findWithQuery(ChatMessage.class, "SELECT * FROM messages WHERE email = ? AND isMe=0 ORDER BY id desc LIMIT 1", emailAddress);
            if (messagesWithEmail != null && messagesWithEmail.size() > 0) {
                List<ChatMessage> messagesConfirmSeen = ChatMessage.find(ChatMessage.class, "email = ? AND isMe=1 AND state = 4 AND id < ?", emailAddress, String.valueOf(messagesWithEmail.get(0).getId()));
                Log.d(logTag, "messagesConfirmSeen " + messagesConfirmSeen.size());
                for (int i = 0; i < messagesConfirmSeen.size(); i++) {
                    messagesConfirmSeen.get(i).state = 5;
                    messagesConfirmSeen.get(i).save();
                }
                ChatActivity.messagesChanged = true;
            }


            // Broadcast only when the confirmed message was found, carrying that message.
            Intent i = new Intent();
            i.setAction("com.elvotra.siju.actions.update_message");
            i.putExtra(IntentKeys.ExtraKeys.MESSAGE, message);
            context.sendBroadcast(i);
        }
    }

    /**
     * Loads the full body of a stored EmailMessage by its local id, with messageUid parsed as a
     * long. When nonDownload is false, it fetches the server copy, writes a new body file and
     * reparses it for attachments, then marks the parts available and the row seen and complete.
     * When true, it only reports success. Every exception, including a non-numeric id, ends in
     * onMessageFailed.
     */
    private void loadMessageBody(String folder, String messageUid, MailOperationListener listener, boolean nonDownload) {


        try {

            EmailMessage email = EmailMessage.findById(EmailMessage.class, Long.valueOf(messageUid));

            if (email == null) {
                for (MailOperationListener l : listenersWith(listener)) {
                    l.onMessageFailed(account, folder, messageUid, new IllegalArgumentException("Mensaje eliminado"));
                }
                return;
            }

            if (!nonDownload) {

                // Get the message
                Message message = SijuMailService.fetchMessage(account, email.uID, "", GmailManager.WatchType.NEW_MESSAGES);
                if (message == null) {
                    for (MailOperationListener l : listenersWith(listener)) {
                        l.onMessageFailed(account, folder, messageUid, new IllegalArgumentException(""));
                    }
                    return;
                }
                Date sDate = null;
                try {
                    sDate = message.getSentDate();
                } catch (MessagingException e) {
                    e.printStackTrace();
                }

                // The first stored From entry seeds the file name, as in saveLocalMessage.
                String sender = email.getFromList().get(0);

                // A fresh file name is generated, so the row points to a new file and the previous
                // body file stays on disk.
                email.body = writeMessageToFile(message, MainActivity.generateRandomId(sDate != null ? sDate.getTime():0, sender));
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(email.body);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // The written file is parsed back with a plain default session, so attachments
                // come from the saved bytes rather than from the server object.
                Properties props = new Properties();
                Session session = Session.getDefaultInstance(props, null);
                Message newmessage = null;
                if (fis != null) {
                    newmessage = new MimeMessage(session, fis);
                    // Adds EmailPart rows for the parsed attachments; every part row of this
                    // message is then flagged available.
                    email.extraAttachments = getAttachments(newmessage, true);
                    saveAttachments(email, email.extraAttachments);
                    fis.close();
                }

                email.save();
                List<EmailPart> parts = EmailPart.find(EmailPart.class, "root=?", String.valueOf(email.getId()));
                for (EmailPart part : parts) {
                    part.setAvailable(true);
                    part.save();
                }

                email.setSeen(true);
                email.save();
            }

            if (!nonDownload) {
                email.isMessageIncomplete = false;
                email.save();
            }

            for (MailOperationListener l : listenersWith(listener)) {
                l.onMessageSent(account, folder, messageUid);
            }

        } catch (Exception e) {
            for (MailOperationListener l : listenersWith(listener)) {
                l.onMessageFailed(account, folder, messageUid, e);
            }
        }
    }

    /**
     * Queues one urgent task per id; each runs markMessageConfirmed later on the worker thread, so
     * this method returns before any row changes.
     */
    private void sendConfirmations(List<String> msgUniqueIds, Boolean mMarkAsSeen, String toAddress, Long messageReceivedTime) {
        for (String msgUniqueId : msgUniqueIds) {
            runRemote("sendConfirmations", null, () -> {
                markMessageConfirmed(msgUniqueId, mMarkAsSeen, messageReceivedTime, toAddress);
            });
        }
    }

    /**
     * Builds a QueuedTask and puts it on the queue. An interrupted put is retried up to 10 times
     * with a 200 ms pause; after the tenth interruption an Error wraps the last one. The put never
     * waits for space, since a PriorityBlockingQueue is unbounded.
     */
    private void enqueueTask(BlockingQueue<QueuedTask> queue, String description, MailOperationListener listener, Runnable promise, boolean head) {
        int retries = 10;
        Exception e = null;
        while (retries-- > 0) {
            try {
                QueuedTask task = new QueuedTask();
                task.callback = listener;
                task.task = promise;
                task.key = description;
                task.urgent = head;
                queue.put(task);
                return;
            } catch (InterruptedException ie) {
                e = ie;
                SystemClock.sleep(200);
            }
        }
        throw new Error(e);
    }

    public static void setMessageId(Message mimeMessage, String messageId) {
        try {
            mimeMessage.setHeader("Message-ID", messageId);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the EmailPart rows whose root is this id, then the EmailMessage row; the row must
     * exist, or the delete call throws.
     */
    private void deleteMessageAndAttachments(long id) {
        List<EmailPart> parts = EmailPart.find(EmailPart.class, "root=?", String.valueOf(id));
        for (EmailPart part : parts) {
            part.delete();
        }
        EmailMessage email = EmailMessage.findById(EmailMessage.class, id);
        email.delete();
    }

    /**
     * Finds the newest ChatMessage of a direct chat (room 0, matched by email) or of a room,
     * populates it, and hands it to listeners through onFolderLoaded keyed by email. Nothing is
     * sent for an empty chat. In the room branch roomID is a long and is concatenated into the SQL
     * instead of being bound.
     */
    private void getLastMessage(long roomID, String email, MailOperationListener listener) {
        List<ChatMessage> messages;
        if (roomID == 0)
            messages = ChatMessage.findWithQuery(ChatMessage.class, "SELECT * FROM messages WHERE email=? AND roomID=0" + " ORDER BY ID DESC LIMIT 1", email);
        else
            messages = ChatMessage.findWithQuery(ChatMessage.class, "SELECT * FROM messages WHERE roomID='" + roomID + "'" + " ORDER BY ID DESC LIMIT 1");

        if (messages.size() > 0) {
            ChatMessage message = messages.get(0);
            message.populate(context, account);

            for (MailOperationListener l : listenersWith(listener)) {
                l.onFolderLoaded(email, message);
            }
        }
    }


    /**
     * Reuses downloadAttachment with the inbox folder name and the chat message's uID.
     */
    private void downloadInboxFile(AppSettings account, ChatMessage message, MailOperationListener listener) {
        downloadAttachment(account, "inbox", message.getuID(), listener);
    }

    private void sendPendingConfirmations(AppSettings account, boolean syncSource) {
        List<ChatMessage> pendingConfirmations = ChatMessage.findWithQuery(ChatMessage.class, MainActivity.buildGroupedEmailQuery());
        if (pendingConfirmations != null && pendingConfirmations.size() > 0) {
            for (int i = 0; i < pendingConfirmations.size(); i++) {
                String email = pendingConfirmations.get(i).email;
                Log.d(logTag, "sendPendingConfirmations to " + email);
                // Sending is allowed for non-Nauta accounts, for Nauta accounts that do not
                // restrict confirmations, and for Nauta accounts writing to addresses outside
                // "@nauta.cu".
                if (account.isNautaAccount() && !email.contains("@nauta.cu") || (account.isNautaAccount() && !account.restrictsConfirmations()) || !account.isNautaAccount()) {

                    // Typing is checked per address, so the "[:]" marker only goes to the chat
                    // that is open.
                    boolean isTyping = isTyping(pendingConfirmations.get(i));

                    if (!syncSource || email.contains("@gmail.com")) {
                        sendPendingConfirmationsSync(account, email, isTyping);
                    }
                }
            }
        }
    }

    /**
     * Turns every state-3 message of the room into state 5 and broadcasts each one. The chat list
     * refresh and the SijuApplication pending cleanup run even when none matched.
     */
    private void markRoomMessagesRead(Long roomId) {
        List<ChatMessage> chatMessageList = ChatMessage.find(ChatMessage.class, "roomID = ? AND state =?", roomId.toString(), String.valueOf(3));
        for (int i = 0; i < chatMessageList.size(); i++) {

            chatMessageList.get(i).state = 5;
            chatMessageList.get(i).save();
            ChatActivity.messagesChanged = true;

            Intent i1 = new Intent();
            i1.setAction("com.elvotra.siju.actions.update_message");
            i1.putExtra(IntentKeys.ExtraKeys.MESSAGE, chatMessageList.get(i));
            context.sendBroadcast(i1);

        }
        new ContactSyncer().notifyChatsUpdated(context);
        SijuApplication.removeMessagesByRoom(roomId);
    }

    /**
     * Always downloads, since nonDownload is false.
     */
    private void loadInbox(String messageUid, MailOperationListener listener) {
        loadMessageBody("inbox", messageUid, listener, false);
    }


    /**
     * Queues the task as non-urgent: it waits behind every urgent task, including those queued
     * after it.
     */
    private void runRemoteLater(String description, MailOperationListener listener, Runnable promise) {
        enqueueTask(taskQueue, description, listener, promise, false);
    }

    /**
     * Opens the inbox over IMAP with the account's store settings. For every message without the
     * review flag and not DELETED, it sets the review flag when markAsSeen is true and DELETED
     * when delete is true. Success is reported as onFolderUploadProgress(0, 0), failure as
     * onMessageMoved with the error text.
     */
    private void markAllMessagesRemote(boolean markAsSeen, boolean delete, MailOperationListener listener) {

        // Thrown on the worker thread, where processQueue puts the task back after 30 seconds.
        if (!account.isReady()) {
            throw new AccountNotAllowedException();
        }

        try {
            Properties props = account.buildImapProperties();

            Session session = account.createSession(props);

            // Create the container (store) for the connection
            Store store = session.getStore(AppSettings.prt());
            // Start the engine
            store.connect(account.getEmail(), account.getPassword());

            // Open up the main Inbox
            Folder inbox = store.getFolder(MainActivity.IB());

            try {
                inbox.open(Folder.READ_WRITE);
                Flags processed = new Flags(SijuMailService.reviewFlag);
                FlagTerm unprocessedFlagTerm = new FlagTerm(processed, false);

                Flags deletedFlag = new Flags(Flags.Flag.DELETED);
                FlagTerm deletedFlagTerm = new FlagTerm(deletedFlag, false);

                // Both conditions must hold, so messages already reviewed or already DELETED are
                // left untouched.
                Message[] messages = inbox.search(new AndTerm(unprocessedFlagTerm, deletedFlagTerm), inbox.getMessages());
                for (Message m : messages) {
                    if (markAsSeen)
                        m.setFlags(SijuMailService.reviewFlag, true);
                    if (delete) {
                        m.setFlag(Flags.Flag.DELETED, true);
                    }
                }
                // close(true) expunges, so messages flagged DELETED above are removed from the
                // server at this point.
                inbox.close(true);
                store.close();
            } catch (MessagingException msge) {
                msge.printStackTrace();
                for (MailOperationListener l : listenersWith(listener)) {
                    l.onMessageMoved(account, "0", msge.getMessage());
                }
                return;

            }
        } catch (MessagingException e) {
            for (MailOperationListener l : listenersWith(listener)) {
                l.onMessageMoved(account, "0", e.getMessage());
            }
            return;
        }

        for (MailOperationListener l : listenersWith(listener)) {
            l.onFolderUploadProgress(account, "0", 0, 0);
        }


    }


    /**
     * True when any EmailMessage sits in folder 2, the outbox set by retrySend; rows flagged
     * deleted count too, and a query error reads as false.
     */
    private boolean hasOutboxMessages(AppSettings account) {
        boolean hasPendingMessages = false;
        try {
            if (EmailMessage.find(EmailMessage.class, "folder=?", String.valueOf(2)).size() > 0) {
                hasPendingMessages = true;
            }
        } catch (Exception e) {
        }
        return hasPendingMessages;
    }

    /**
     * Marks the direct-chat state-3 messages of one address as 5 and broadcasts each one. When the
     * account sends seen receipts, a single receipt is sent for the last row in query order, and
     * the chat list and pending notifications are updated.
     */
    private void markEmailMessagesRead(String emailAddress) {
        List<ChatMessage> messageList = ChatMessage.find(ChatMessage.class, "roomID == '0' AND email = ? AND state = ?", emailAddress, String.valueOf(3));
        if (messageList.size() > 0) {
            for (int i = 0; i < messageList.size(); i++) {
                Log.d(logTag, messageList.get(i).toString());
                messageList.get(i).state = 5;
                messageList.get(i).save();
                ChatActivity.messagesChanged = true;

                Intent i1 = new Intent();
                i1.setAction("com.elvotra.siju.actions.update_message");
                i1.putExtra(IntentKeys.ExtraKeys.MESSAGE, messageList.get(i));
                context.sendBroadcast(i1);

            }
            if (account.isSeenMessage() && messageList.size() > 0) {
                MessageSendService.sendSeenConfirmation(context, messageList.get(messageList.size() - 1));
                new ContactSyncer().notifyChatsUpdated(context);
                SijuApplication.removeMessagesByEmail(emailAddress);
            }
        }
    }

    /**
     * Worker loop at background priority: it blocks on take and runs each task.
     * AccountNotAllowedException puts the same task back after 30 seconds from a helper thread,
     * keeping its original order number. Any other exception is swallowed so one failing task does
     * not stop the loop, and the task's listener is not told here.
     */
    private void processQueue() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            try {
                QueuedTask task = taskQueue.take();
                if (task == null) {
                    continue;
                }
                try {
                    task.task.run();
                } catch (AccountNotAllowedException e) {
                    // Retry the task later
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(30000);
                                taskQueue.put(task);
                            } catch (InterruptedException ie) {
                            }
                        }
                    }.start();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes files in the audio dir that no type-6 ChatMessage refers to by absolute path; e.g.
     * with rows pointing only to /a/1.m4a, /a/2.m4a is removed. Errors are printed per file and
     * the scan goes on.
     */
    private static void cleanOrphanFiles() {
        List<String> files = new ArrayList<>();
        for (ChatMessage m : ChatMessage.findWithQuery(ChatMessage.class, "select * from messages where type == 6")) {
            files.add(m.attachmentPath);
        }
        List<File> fileList = ChatUtils.listRegularFiles(new File(StorageUtils.getAudioDir()));
        Log.d(logTag, "files " + fileList.size());
        for (int i = 0; i < fileList.size(); i++) {
            try {
                if (!files.contains(fileList.get(i).getAbsolutePath())) {
                    fileList.get(i).delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Thread body of the worker; it never returns.
     */
    private void run() {
        processQueue();
    }

    /**
     * Sends a plain UTF-8 text mail to every address in mEmailTo, From the account with its
     * display name. It returns 1 on success and 0 on any error. mEmailTo needs at least one entry,
     * which is read before the try.
     */
    public int sendMail(AppSettings account, String mMessageContent, String[] mEmailTo) {

        int sent = 0;
        // In-Reply-To carries an id built from the first recipient and the own address.
        String idContent = Auth.buildMessageId(mEmailTo[0], account.getEmail());
        // Create a session
        try {
            Properties props = account.buildSmtpProperties();

            // Both SMTP timeouts are 25 seconds, so a stalled server costs at most that per phase.
            props.put("mail.smtp.timeout", String.valueOf(25000));
            props.put("mail.smtp.connectiontimeout", String.valueOf(25000));

            Session session = null;

            session = account.createSession(props);

            // Construct the message
            MimeMessage message = new MimeMessage(session);

            message.setFrom(new InternetAddress(account.getEmail(), account.getDisplayName()));
            message.setHeader("In-Reply-To", idContent);
            message.setHeader("X-Mailer", "SIJU");
            InternetAddress[] recipientAddress = new InternetAddress[mEmailTo.length];
            for (int i = 0; i < mEmailTo.length; i++) {
                recipientAddress[i] = new InternetAddress(mEmailTo[i]);
            }
            message.setRecipients(MimeMessage.RecipientType.TO, recipientAddress);
            message.setSentDate(new Date());
            message.setContent(mMessageContent, "text/plain; charset=utf-8");

            // Addresses containing "@nauta.cu" rely on the session's own authentication; all
            // others pass the token from SijuApplication's auth as the password.
            if (account.getEmail().contains("@nauta.cu"))
                Transport.send(message);
            else {

                String gmailOAuth = SijuApplication.getInstance().auth.getToken();
                Transport.send(message, account.getEmail(), gmailOAuth);
            }
            sent = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sent;
    }

    /**
     * Returns the local id of the stored email with the same Message-ID, or -1.
     */

    public long findLocalId(Message remoteMessage) {
        long localId = -1;
        try {
            String[] strings = remoteMessage.getHeader("Message-ID");
            if (strings != null && strings.length > 0) {
                // Only the first Message-ID value is matched; a header read failure leaves the
                // result at -1.
                List<EmailMessage> messages = EmailMessage.find(EmailMessage.class, "id_content=?", strings[0]);
                if (messages.size() > 0)
                    localId = messages.get(0).getId();
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return localId;
    }

    /**
     * Builds the one-line chat-list preview. Messages whose chat has a ChatContact row get a fixed
     * hidden-content string. Non-text types get a fixed phrase, with incoming room messages
     * prefixed by title. Text types (1, 5, 17, 18) show the text, a draft for direct chats, or a
     * "Tú: " prefix for own messages.
     */
    public Spannable buildPreviewText(ChatMessage message, boolean onlyDraft, String title) {
        String preview = "";
        // getInstance returns this same singleton once it exists, so this is a call on the current
        // controller.
        if (getInstance(context, account).isRoomMember(message)) {
            preview = context.getText(R.string.content_hide).toString();
        } else if (message.type != 1 && message.type != 5 && message.type != 18 && message.type != 17) {
            // Non text messages: 4 contact, 6 audio, 2 image, 21 sticker, 14 file, 9 group event, 19 bot
            if (message.type == 4) {
                if (!message.isMe) {
                    preview = message.roomID != 0 ? title + ": " : "";
                    preview += context.getString(R.string.HeHasSendContact);
                } else
                    preview = context.getString(R.string.Has_send_contact);
            } else if (message.type == 6) {
                if (!message.isMe) {
                    preview = message.roomID != 0 ? title + ": " : "";
                    preview += context.getString(R.string.He_send_audio);
                } else
                    preview = context.getString(R.string.You_send_audio);
            } else if (message.type == 2) {
                // GIF images get the same label for incoming and own messages, without the room
                // prefix.
                if (message.attachmentPath.endsWith(".gif")) {
                    preview = "GIF";
                } else if (!message.isMe) {
                    preview = message.roomID != 0 ? title + ": " : "";
                    preview += context.getString(R.string.He_send_picture);
                } else
                    preview = context.getString(R.string.You_send_picture);
            } else if (message.type == 21) {
                if (!message.isMe) {
                    preview = message.roomID != 0 ? title + ": " : "";
                    preview += context.getString(R.string.He_send_sticker);
                } else
                    preview = context.getString(R.string.You_send_sticker);
            }
            else if (message.type == 14) {
                if (!message.isMe) {
                    preview = message.roomID != 0 ? title + ": " : "";
                    preview += context.getString(R.string.He_send_file);
                } else
                    preview = context.getString(R.string.You_send_file);
            }
            else if (message.type == 9) {
                preview = message.message;
            } else if (message.type == 19) {
                preview = "Estos son los resultados que he encontrado";
            }
        } else {
            // The draft preview applies only to direct chats when onlyDraft is set and the user
            // has non-empty edition_text. It returns the highlighted span directly, so only this
            // branch keeps styling.
            User userDraft = message.user;
            if (onlyDraft && userDraft != null && userDraft.edition_text != null && !userDraft.edition_text.isEmpty() && message.roomID == 0) {
                preview = "Borrador: " + userDraft.edition_text;
                return ChatUtils.highlightTextWithStyle(context, ThemeColors.red, "Borrador: ", preview, true);
            }
            if (!message.isMe) {
                if (message.roomID != 0) {

                    if (!message.getMessage().isEmpty()) {
                        // toString keeps only the text of the highlighted result, so the
                        // SpannableString returned at the end carries no style.
                        preview = ChatUtils.highlightTextWithStyle(context, ThemeColors.accent, title + ": ", title + ": " + message.getMessage(), true).toString();
                    } else {
                        preview = "Sin contenido";
                    }
                } else {
                    if (!message.getMessage().isEmpty())
                        preview = ChatUtils.highlightTextWithStyle(context, ThemeColors.accent, "", message.getMessage(), false).toString();
                    else
                        preview = "Sin contenido";
                }
            } else {
                preview = "Tú: " + message.getMessage();
                preview = ChatUtils.highlightTextWithStyle(context, ThemeColors.accent, "Tú: ", preview, true).toString();
            }
        }
        return new SpannableString(preview);
    }

    /**
     * Builds an EmailMessage from the message headers without saving it, for callers that supply
     * the sender list (strings) and the preview (imgContent) themselves. All flags are false, the
     * body path is empty, extraAttachments is empty, and content is not read.
     */
    public EmailMessage buildLocalMessage(long uid, Message message,
                                   Object content, List<String> strings, String imgContent) throws MessagingException {
        if (!(message instanceof MimeMessage)) {
            throw new Error("LocalStore can only store Messages that extend MimeMessage");
        }
        EmailMessage localMessage = null;

        String[] sentMessageId = message.getHeader("Message-ID");
        String messageId = null;
        if (sentMessageId != null && sentMessageId.length > 0) {
            messageId = sentMessageId[0];
        }

        List<String> senders = new ArrayList<>();
        Address[] addresses = message.getFrom();
        if (addresses != null && addresses.length > 0) {
            for (Address addr : addresses) {
                InternetAddress i = (InternetAddress) addr;
                senders.add(i.toUnicodeString().replaceAll("\"", "\\\""));
            }
        }

        List<String> recipients = new ArrayList<>();
        Address[] recipientAddrs = message.getRecipients(Message.RecipientType.TO);
        if (recipientAddrs != null && recipientAddrs.length > 0) {
            for (Address addr : recipientAddrs) {
                InternetAddress i = (InternetAddress) addr;
                recipients.add(i.toUnicodeString().replaceAll("\"", "\\\""));
            }
        }
        ArrayList<String> recipientsCc = new ArrayList<>();
        Address[] recipientCcAddrs = message.getRecipients(Message.RecipientType.CC);
        if (recipientCcAddrs != null) {
            for (Address addr : recipientCcAddrs) {
                InternetAddress i = (InternetAddress) addr;
                recipientsCc.add(i.toUnicodeString().replaceAll("\"", "\\\""));
            }
        }
        List<String> recipientsBcc = new ArrayList<>();
        Address[] recipientBccAddrs = message.getRecipients(Message.RecipientType.BCC);
        if (recipientBccAddrs != null) {
            for (Address addr : recipientBccAddrs) {
                InternetAddress i = (InternetAddress) addr;
                recipientsBcc.add(i.toUnicodeString().replaceAll("\"", "\\\""));
            }
        }
        boolean answered = false;
        boolean deleted = false;
        boolean draft = false;
        boolean flagged = false;
        boolean recent = false;
        boolean seen = false;

        long sentDate = 0;
        if (message.getSentDate() != null)
            sentDate = message.getSentDate().getTime();
        String subject = message.getSubject();
        // Sorts the caller's list in place before joining it.
        Collections.sort(strings);
        String senderList = android.text.TextUtils.join(",", strings);
        Collections.sort(recipients);
        String recipientsList = android.text.TextUtils.join(",", recipients);
        Collections.sort(recipientsCc);
        String recipientsListCc = android.text.TextUtils.join(",", recipientsCc);
        Collections.sort(recipientsBcc);
        String recipientsListBcc = android.text.TextUtils.join(",", recipientsBcc);
        long uID = uid;

        int size = message.getSize();
        localMessage = new EmailMessage(senderList, subject, sentDate, uID, 0, "", recipientsList, recipientsListCc, recipientsListBcc, size);
        localMessage.isMessageIncomplete = true;
        localMessage.setId_content(messageId);
        localMessage.setAnswered(answered);
        localMessage.setDeleted(deleted);
        localMessage.setDraft(draft);
        localMessage.setSeen(seen);

        localMessage.setmPreviewText(imgContent);
        localMessage.setFlagged(flagged);
        localMessage.setRecent(recent);
        localMessage.extraAttachments = new ArrayList<>();

        return localMessage;
    }


    /**
     * Looks up a row by the local id parsed from uid. A missing row throws
     * IllegalArgumentException, and so does a non-numeric uid, through its NumberFormatException
     * subclass. account and folder are not read.
     */
    public EmailMessage getMessageById(AppSettings account, String folder, String uid) {
        EmailMessage localMessage = null;
        localMessage = EmailMessage.findById(EmailMessage.class, Long.valueOf(uid));
        if (localMessage == null || localMessage.getId() == 0) {
            throw new IllegalArgumentException("Mensaje no encontrado");
        }
        return localMessage;
    }

    public String getTextFromMessage(Message message, Object content) throws MessagingException, IOException {
        String result = "";
        if (message.isMimeType("text/plain")) {
            Log.d("getTextFromMessage", "plain");
            result = content.toString();
        } else if (message.isMimeType("multipart/*")) {
            Log.d("getTextFromMessage", "multipart");
            result = getTextFromMultipart((MimeMultipart) content);
        }
        return result;

    }

    /**
     * Preview text. A String body is used as is, or converted from HTML when the top-level content
     * type contains text/html. For a Multipart, the first part whose content is a String is
     * returned after the same top-level test. Read errors inside the parts are printed and give
     * the empty string.
     */
    public String getTextBody(Message message) throws MessagingException, IOException {
        String result = "";
        Object object = message.getContent();
        String typeBody = message.getContentType();
        if (object instanceof String) {
            result = typeBody.contains("text/html") ? Html.fromHtml(object.toString()).toString() : object.toString();
        } else if (object instanceof Multipart) {
            Multipart multipart = (Multipart) object;
            int count = 0;
            try {
                count = multipart.getCount();
                for (int i = 0; i < count; i++) {
                    Object object1 = ((MimeBodyPart) multipart.getBodyPart(i)).getContent();
                    if (object1 instanceof String) {
                        return typeBody.contains("text/html") ? Html.fromHtml(object1.toString()).toString() : object1.toString();
                    }
                }
            } catch (MessagingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Writes the raw MIME bytes to a file named idContent in the messages dir, replacing any file
     * of that name. It returns the absolute path even when writing failed.
     */
    protected String writeMessageToFile(Message mimeMessage, String idContent) {
        File msgFileFolder = new File(StorageUtils.getMessagesDir(context));
        File msgFile = new File(msgFileFolder, idContent);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(msgFile);
            mimeMessage.writeTo(os);
            os.close();
        } catch (MessagingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return msgFile.getAbsolutePath();
    }


    /**
     * Incoming (isMe 0) state-3 messages of one direct chat; room messages are excluded by roomID
     * 0.
     */
    List<ChatMessage> findPendingForEmail(String e) {
        return ChatMessage.find(ChatMessage.class, "state=? and isMe=? and email=? and roomID= 0", String.valueOf(3), "0", e);
    }

    /**
     * Incoming state-3 messages of every chat, rooms included.
     */
    List<ChatMessage> findPending() {
        return ChatMessage.find(ChatMessage.class, "state=? and isMe=? ", String.valueOf(3), "0");
    }

    /**
     * Returns the live set, not a copy; iterating it works on a snapshot, since it is
     * copy-on-write.
     */
    public Set<MailOperationListener> getListeners() {
        return listeners;
    }

    /** Stores outMessage as a draft (keeping the Message-ID of draft lastUid) and returns its id. */
    public long resolveMessage(final AppSettings account, Message outMessage, long lastUid, boolean deleteDraft) {

        long temporalMessage = 0;
        try {
            // lastUid is the local id of an earlier draft; copying its Message-ID lets
            // saveLocalMessage find and replace that row instead of adding a second one.
            if (lastUid != 0) {
                EmailMessage email = EmailMessage.findById(EmailMessage.class, lastUid);
                if (email != null) {
                    MessagingController.setMessageId(outMessage, email.getId_content());
                }
            }
            // Saved with uid 0 in folder 4; a MessagingException leaves the result at 0, so 0
            // means nothing was saved.
            EmailMessage msg = saveLocalMessage(account, 0L, 4, outMessage, false);
            temporalMessage = msg.getId();
        } catch (MessagingException e) {
        }

        return temporalMessage;
    }

    /**
     * Moves the stored message (no longer a draft) to the outbox and queues its send with the
     * current account settings; returns its id, 0 if it is gone.
     */
    public long resendSavedMessage(long savedId) {
        EmailMessage email = EmailMessage.findById(EmailMessage.class, savedId);
        if (email == null) {
            return 0;
        }
        email.setDraft(false);
        // Uses the current AppSettings instance rather than the field account; retrySend saves the
        // cleared draft flag with the folder change.
        retrySend(AppSettings.getInstance(context), email);
        return email.getId();
    }

    /**
     * Only rows with a server UID are deleted; local-only rows are left as they are.
     */
    void deleteSavedMessage(long resentID) {
        EmailMessage email = EmailMessage.findById(EmailMessage.class, resentID);
        if (email != null && email.getUIDEmail() != null) {
            deleteMessage(account, email);
        }
    }

    /**
     * File first, then the rows; saveLocalMessage uses this to replace an older copy with the same
     * Message-ID.
     */
    void deleteFileAndMessage(long id, File fileToDelete) {
        deleteFile(fileToDelete);
        deleteMessageAndAttachments(id);
    }

    /**
     * Urgent, so the chat list gets its last message ahead of queued background work.
     */
    void loadLastMessage(long roomID, String email, MailOperationListener listener) {
        runRemote("getLastMessage", listener, () -> {
            getLastMessage(roomID, email, listener);
        });
    }

    /**
     * Non-urgent; favorites are loaded with the context argument, not the field.
     */
    public void loadFavorites(Context context, MailOperationListener listener) {
        runRemoteLater("loadingFavorites", listener, () -> {
            notifyFavoritesLoaded(listener, context);
        });
    }

    public void setMessageState(Context context, Long messageID, int state) {
        ChatMessage message = ChatMessage.findById(ChatMessage.class, messageID);
        if (message != null) {
            message.state = state;
            message.save();
            ChatActivity.messagesChanged = true;
        }
        // Broadcast in every case, carrying null as the message when the id is unknown.
        Intent i = new Intent();
        i.setAction("com.elvotra.siju.actions.update_message");
        i.putExtra(IntentKeys.ExtraKeys.MESSAGE, message);
        context.sendBroadcast(i);
    }


    /**
     * Adds one EmailPart row per attachment: id 0 for a new row, its MIME type, its display name
     * (given twice), its size, and the message id as root. The message must already be saved, so
     * getId() is set.
     */
    public void saveAttachments(EmailMessage emailMessage, List<AttachmentViewInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            AttachmentViewInfo attachment = list.get(i);
            long size = attachment.size;
            EmailPart emailPart = new EmailPart(0, attachment.mimeType, attachment.displayName, attachment.displayName, "", "", size, emailMessage.getId());
            emailPart.save();
        }

    }

    /**
     * Adds to the broadcast set and to the callbacks registry; removeListener only undoes the
     * first.
     */
    public void addListener(MailOperationListener mailOperationListener) {
        listeners.add(mailOperationListener);
        registerListener(mailOperationListener);
    }

    public void notifySync(AppSettings account) {
        syncer.markNotificationRead(account);
    }


    /**
     * Moves the message to the outbox (folder 2) at once, then queues a non-urgent task that sends
     * the whole outbox, not just this message.
     */
    public void retrySend(AppSettings account, EmailMessage message) {
        message.setFolder(2);
        message.save();
        runRemoteLater("retrySendPendingMessages", null, new Runnable() {
            @Override
            public void run() {

                // Not ready: the exception makes processQueue put this task back after 30 seconds,
                // so the send is retried until the account is ready.
                if (!account.isReady()) {
                    throw new AccountNotAllowedException();
                }
                if (hasOutboxMessages(account)) {
                    sendOutbox(account);
                }

            }
        });
    }

    /**
     * Stores an incoming mail after the duplicate check. When the server-reported size fits the
     * auto-download limit, it writes the body file and EmailPart rows. Larger mails are saved
     * without a body, marked incomplete, and flagged partial on the server. Either way the row
     * goes to folder 1, the server copy is flagged reviewed and SEEN, and a notification and a
     * ContactSyncer event follow.
     */
    public void saveEmailMessage(AppSettings account, EmailMessage message, Message sourceMessage) {
        // Skip the message if its uid is already stored
        // (uid 0, as the Gmail path stores it: its Message-ID is already stored in the inbox)
        List<EmailMessage> messagesUID = EmailMessage.find(EmailMessage.class, "uID=? AND (uID<>0 OR (id_content=? AND Folder=1))",
                String.valueOf(message.getUIDEmail()), String.valueOf(message.getId_content()));
        if (messagesUID.size() > 0) {
            Log.d("saveEmailMessage", "exist uid");
            try {
                // A duplicate is still flagged reviewed and seen on the server, so it is not
                // offered again, but nothing is stored or notified.
                sourceMessage.setFlags(SijuMailService.reviewFlag, true);
                sourceMessage.setFlag(Flags.Flag.SEEN, true);
            } catch (MessagingException e) {
                e.printStackTrace();
            }
            return;
        }


        boolean exceed = false;
        // Needs at least one From address; its address and the date seed the body file name.
        String idContent = MainActivity.generateRandomId(message.getDateTime(), message.getFromInternetAddress()[0].getAddress());
        String path = "";
        FileInputStream fis = null;
        try {
            // Compared against the account's auto-download limit; a size above the limit skips the
            // download and sets the partial flag instead.
            if (sourceMessage.getSize() > account.getAutodownloadSize()) {
                try {
                    sourceMessage.setFlags(SijuMailService.downloadedPartialFlag, true);
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
                exceed = true;
            } else {
                path = writeMessageToFile(sourceMessage, idContent);
                // Saved before parsing so getId() exists as the root of the EmailPart rows.
                message.save();
                try {
                    try {
                        fis = new FileInputStream(path);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    Properties props = new Properties();
                    Session session = Session.getDefaultInstance(props, null);
                    if (fis != null) {
                        // Parsed from the file just written, with a plain default session, as in
                        // loadMessageBody.
                        MimeMessage mimeMessage = new MimeMessage(session, fis);
                        message.extraAttachments = getAttachments(mimeMessage, true);
                        saveAttachments(message, message.extraAttachments);
                    }

                    List<EmailPart> parts = EmailPart.find(EmailPart.class, "root=?", String.valueOf(message.getId()));
                    for (EmailPart part : parts) {
                        part.setAvailable(true);
                        part.save();
                    }
                } catch (MessagingException e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (MessagingException e) {
            // A size or flag read error is treated like an oversized mail: incomplete with no
            // body.
            exceed = true;
            e.printStackTrace();
        }
        // Written after both branches, so the row always ends in folder 1 with the body path,
        // which is empty when not downloaded.
        message.isMessageIncomplete = exceed;
        message.setBody(path);
        message.setFolder(1);
        message.save();


        try {
            sourceMessage.setFlags(SijuMailService.reviewFlag, true);
            sourceMessage.setFlag(Flags.Flag.SEEN, true);
        } catch (MessagingException e) {
            e.printStackTrace();
        }


        // This is the field syncer; the local variable of the same name declared next shadows it
        // from then on.
        syncer.sendNotificationList(account, Collections.singletonList(message));
        ContactSyncer syncer = new ContactSyncer();
        syncer.notifyEmailReceived(context, message);
    }


    /**
     * Mails a group event to every other member, and for leave events to the leaving address too.
     * The body is the JSON from adminEmailJson and the subject is the room name. Nauta accounts
     * authenticate with the stored password, others connect with the auth token.
     * MessagingException goes to the caller, and timeouts are 15 seconds.
     */
    public void sendGroupMail(final AppSettings account, ChatRoom chatRoom, int type, String email) throws MessagingException {
        String mp = JsonRequests.adminEmailJson(chatRoom.getCodeUnique(), chatRoom.getAdmin(), type,
                email);

        // Leave events get one extra slot; e.g. other members [b, c] and leaver d give [b, c, d].
        int length = type == 2351 ? chatRoom.getEmailsWithoutMe(context).size() + 1 : chatRoom.getEmailsWithoutMe(context).size();

        String[] mEmailTo = new String[length];

        for (int j = 0; j < chatRoom.getEmailsWithoutMe(context).size(); j++) {
            mEmailTo[j] = chatRoom.getEmailsWithoutMe(context).get(j);
        }

        // The member who left also receives the notice
        if (type == 2351) {
            mEmailTo[chatRoom.getEmailsWithoutMe(context).size()] = email;
        }


        Properties props = account.buildSmtpProperties();
        props.put("mail.smtp.timeout", String.valueOf(15000));
        props.put("mail.smtp.connectiontimeout", String.valueOf(15000));

        Session session = null;
        // Only Nauta sessions get a password Authenticator; other sessions authenticate later
        // through transport.connect with the token.
        if (account.isNautaAccount()) {
            session = Session.getInstance(props,
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return
                                    new PasswordAuthentication(account.getEmail(), account.getPassword());
                        }
                    });
        } else {
            session = Session.getInstance(props);
        }

        session.setDebug(false);


        // Uses mEmailTo[0], so a room with no other members and no leave event throws
        // ArrayIndexOutOfBoundsException here.
        String idContent = Auth.buildMessageId(mEmailTo[0], account.getEmail());
        // Create a default MimeMessage object.
        MimeMessage mMessage = new MimeMessage(session);

        // Set From: header field of the header.
        mMessage.setFrom(new InternetAddress(account.getEmail()));

        mMessage.setSubject(chatRoom.getName());

        // Set To: header field of the header.
        InternetAddress[] recipientAddress = new InternetAddress[mEmailTo.length];
        for (int i = 0; i < mEmailTo.length; i++)
            recipientAddress[i] = new InternetAddress(mEmailTo[i]);


        mMessage.setHeader("In-Reply-To", idContent);
        mMessage.setHeader("X-Mailer", "SIJU");
        mMessage.setRecipients(MimeMessage.RecipientType.TO, recipientAddress);
        mMessage.setSentDate(new Date());
        // Now set the actual message
        mMessage.setContent(mp, "text/plain; charset=utf-8");


        // getTransport uses the session's default transport protocol from the SMTP properties.
        Transport transport = session.getTransport();
        if (account.isNautaAccount())
            transport.connect();
        else {
            String gmailOAuth = SijuApplication.getInstance().auth.getToken();
            transport.connect(account.getEmail(), gmailOAuth);
        }

        // Send the message.
        transport.sendMessage(mMessage, mMessage.getAllRecipients());

        //After message sent
        transport.close();
    }


    /**
     * Non-urgent wrapper around processGroupEvent; the ChatRoom object is captured as passed and
     * applied when the task runs.
     */
    public void sendGroupInfoRoom(final AppSettings account, ChatRoom chatRoom, int type, String email,
                                  boolean sendMail, MailOperationListener listener) {
        runRemoteLater("sendInformationMessageRoom", listener, () -> {
            processGroupEvent(account, type, chatRoom, email, sendMail, listener);
        });
    }


    /**
     * Nauta accounts download through an urgent task that reports to the listener; other accounts
     * hand the mail id to MessagesJobIntentService, and the listener gets no callback from here.
     */
    public void downloadFile(AppSettings account, ChatMessage chatMessage, MailOperationListener listener) {
        if (account.isNautaAccount()) {
            runRemote("downloadFile", listener, () -> {
                downloadInboxFile(account, chatMessage, listener);
            });
        } else {
            Context ctx = context;
            MessagesJobIntentService.getMessage(ctx, chatMessage.idEmail);
        }
    }

    /**
     * Saves an incoming or system chat message and then either marks it seen or notifies. When the
     * message's chat is open in ChatActivity, it becomes state 5 and a seen receipt goes out if
     * enabled. Otherwise it joins SijuApplication's pending list and is notified with type when
     * doNotification is true. Listeners are told in every case.
     */
    public void saveChatAndNotify(final AppSettings account, final ChatMessage message, MailOperationListener listener, boolean doNotification, int type) {
        long totalUnread = ChatMessage.count(ChatMessage.class, "idUnique = ? AND isMe= 0", new String[]{message.idUnique});
        Log.d(logTag, "saveChatAndNotificate message " + totalUnread + " id " + message.getId() + " " + ChatActivity.currentEmail + " " + ChatActivity.active + " notificate " + doNotification + " " + ChatActivity.roomId);
        // Counts stored incoming rows with this idUnique: an unsaved message needs 0 and a saved
        // one 1. E.g. a new message with no duplicate gives 0 and is saved; a second copy of an
        // already stored id gives 1 with a null id and is skipped.
        if (message.getId() == null ? totalUnread == 0 : totalUnread == 1) {
            if (ChatActivity.roomId.equals(Long.valueOf(0))) {
                Log.d(logTag, "ChatActivity." + "roomID" + " " + ChatActivity.roomId);
            }
            // The chat is open: mark as seen instead of notifying
            if (ChatActivity.active && (ChatActivity.currentEmail != null || ChatActivity.roomId != null) && (ChatActivity.currentEmail.equals(message.email) || (ChatActivity.roomId.equals(message.getRoomId()) && !ChatActivity.roomId.equals(Long.valueOf(0))))) {
                // Seen at once because the user is looking at the chat; this also suppresses the
                // notification.
                message.setState(5);
                doNotification = false;
                Log.d(logTag, "notificate = false");
                // Uses the field account's receipt setting, not that of the account argument.
                if (this.account.isSeenMessage() && !message.isMe)
                    MessageSendService.sendSeenConfirmation(context, message);
            } else {
                SijuApplication.addPendingMessage(message);
            }
            message.save();
            ChatActivity.messagesChanged = true;
            ContactSyncer syncer = new ContactSyncer();
            syncer.notifyMessageSaved(context, message);

            if (doNotification)
                this.syncer.sendNotificationWithCode(account, message, type);
        }
        for (MailOperationListener l : listenersWith(listener)) {
            // Reports the room id for room messages, else the message's own id.
            l.onMessageSent(account, "0", String.valueOf(message.getRoomId() != 0 ? message.getRoomId() : message.getId()));
        }
    }

    void applyFlag(AppSettings account, Long messageId, MessageFlag flag, boolean newState) {
        applyFlagById(account, messageId, flag, newState);
    }

    /**
     * Entry point for mails that arrive as strings. It keeps the valid addresses of the
     * comma-separated To list and parses the first To and From addresses. The body goes to
     * parseMessageBody only when the mail is not from the sent folder, the sender is not
     * blacklisted, and isSIJUChat accepts it; otherwise SijuMailService.skipMessage runs. A
     * missing address only logs.
     */
    public void receiveEmailMessage(AppSettings account, String messageSubject, String toEmails, String fromEmail,
                                    String messageUid, String messageContent, String isSentFolder, String receivedTimeStampStr,
                                    String idContent, Boolean doNotification) {
        List<String> recipients = new ArrayList<>();
        // Split on commas only; each piece must match Patterns.EMAIL_ADDRESS as given to be kept.
        for (String address : toEmails.split(",")) {
            if (isValidEmail(address))
                recipients.add(address);
        }

        InternetAddress toAddress = null;
        try {
            // The first parsed address wins; parseAddresses runs twice per field.
            toAddress = parseAddresses(toEmails).length > 0 ? parseAddresses(toEmails)[0] : null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        InternetAddress fromAddress = null;
        try {
            fromAddress = parseAddresses(fromEmail).length > 0 ? parseAddresses(fromEmail)[0] : null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only the exact string "true" counts as the sent folder.
        boolean isSent = isSentFolder.equals("true");
        Long receivedTimeStamp;
        try {
            receivedTimeStamp = Long.parseLong(receivedTimeStampStr);
        } catch (NumberFormatException e) {
            receivedTimeStamp = System.currentTimeMillis();
        }

        if (toAddress != null && fromAddress != null) {
            if (!isSent && !ContactManager.getInstance(context).isEmailBlacklisted(fromAddress.getAddress())
                    && isSIJUChat(messageContent, fromAddress.getAddress(), toAddress.getAddress(), idContent, true)) {
                // msgUid is 0, and the server id travels in the idContent position.
                parseMessageBody(account, messageSubject, messageContent, isSent, 0, fromAddress, recipients, receivedTimeStamp, messageUid, doNotification);
            } else {
                SijuMailService.skipMessage(context);
            }
        } else {
            Log.d(logTag, "toAddress " + toAddress + " " + fromAddress);
        }
    }


    /**
     * Builds a state-3 incoming ChatMessage from string fields and saves it through
     * saveChatAndNotify. Any exception after parsing is printed and the message is dropped.
     */
    public void saveIncomingChat(final AppSettings account, String chatMessage, String chatAddress, String messageDateReceivedStr,
                                 String chatRefIDmessageStr, String userName, String chatTypeStr, String quotedMessage,
                                 String valueJson, Boolean doNotification, int typeNotify) {

        // Type defaults to 1; a non-numeric type throws here, outside the try, and reaches the
        // caller.
        int messageType = chatTypeStr != null ? Integer.valueOf(chatTypeStr) : 1;
        Long messageDateReceived;
        try {
            messageDateReceived = Long.parseLong(messageDateReceivedStr);
        } catch (NumberFormatException e) {
            messageDateReceived = System.currentTimeMillis();
        }
        if (chatMessage == null)
            chatMessage = "";
        try {
            if (chatAddress != null && messageDateReceived != 0) {
                // Sticker detection runs only when no type was given; e.g. a known sticker code
                // with null chatTypeStr becomes type 21.
                if(chatTypeStr == null && new StickerLookup(context).isValidCode(chatMessage)) {
                    messageType = 21;
                }
                ChatMessage message = new ChatMessage(0L, false, chatMessage, chatAddress, 3, messageType, messageDateReceived, "", chatRefIDmessageStr, 0, 0, 0L, false);
                // A valueJson containing "background" forces type 17, overriding any type chosen
                // above.
                if (valueJson != null) {
                    message.valueJson = valueJson;
                    if (valueJson.contains("background"))
                        message.type = 17;
                }
                if (quotedMessage != null)
                    message.setUniqueQuotedMessage(quotedMessage);
                // A non-empty display name updates the stored user for this address with the
                // message time.
                if (userName != null && !userName.isEmpty()) {
                    InternetAddress internetAddress = new InternetAddress(chatAddress, userName);
                    User.saveUserbyAddress(context, internetAddress, messageDateReceived);
                }
                saveChatAndNotify(account, message, null, doNotification, typeNotify);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Parses a chat mail body line by line into ChatMessage rows and confirmations. The sender is
     * first saved as a user, and sent mail stops there. A group JSON body goes to
     * sendGroupInfoRoom and ends processing. Otherwise the room comes from the {code} and {{room}}
     * markers, and each line is a message, a confirmation or a JSON message. Afterwards a recent
     * "[:]" reports typing and a recent confirmation reports last seen.
     */
    public void parseMessageBody(final AppSettings account, String subjectEmail,String mp, boolean isSent, int msgUid, InternetAddress address,
                                 List<String> strings, Long messageReceivedTime, String idContent, Boolean doNotification) {
        ArrayList<ChatMessage> messages = null;

        messages = new ArrayList<ChatMessage>();
        BufferedReader reader = new BufferedReader(new StringReader(mp));
        String line;
        String message = "";
        boolean allComplete = true;
        boolean recentConfirmation = false;

        String idUnique;
        String replyQuoted;
        int typeGroupMessage = 0;
        String code;
        String admin;
        String emails;

        try {
            // Runs before the isSent check, so even sent mail updates the stored user.
            User.saveUserbyAddress(context, address, messageReceivedTime);
            if (isSent)
                return;

            //AUTO RESPONDER TYPE MESSAGE
            if (mp.contains("'code':'") && mp.contains("'admin':'") && mp.contains("'type':'")) {
                // The event is only queued here; the room object carries the recipients plus the
                // sender as members.
                try {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(mp);
                    code = jsonObject.getString("code");
                    admin = jsonObject.getString("admin");
                    typeGroupMessage = jsonObject.getInt("type");
                    emails = jsonObject.getString("email");
                    if (code != null && admin != null && typeGroupMessage != 0) {
                        strings.add(address.getAddress());
                        ChatRoom chatRoom = new ChatRoom(subjectEmail, "", "", code, admin);
                        chatRoom.setEmails(strings);
                        sendGroupInfoRoom(account, chatRoom, typeGroupMessage, emails != null ? emails : "", false, null);
                        if (account.isAllowRooms() || typeGroupMessage == 2352) {
                        } else if (typeGroupMessage == 2350 && emails != null && emails.equals(account.getEmail())) {
                            return;
                        }
                    }
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
                // Any group JSON ends processing, whether or not it parsed.
                return;
            }


            String codeGroup = "";
            ChatRoom chatRoom = null;
            if (mp.lastIndexOf("{") != -1 && mp.lastIndexOf("} -->--") != -1 && mp.lastIndexOf("}} -->--") != -1
                    && mp.lastIndexOf("{{") != -1) {
                // The text between the first "{" and "} -->--" is the access code, and the text
                // between "{{" and "}} -->--" the room code. Lookup needs both non-empty, a
                // subject and at least one recipient; any parse error leaves no room.
                try {
                    codeGroup = mp.substring(mp.indexOf("{") + 1, mp.indexOf("} -->--"));
                    String roomCode = mp.substring(mp.indexOf("{{") + 2, mp.indexOf("}} -->--"));

                    if (!codeGroup.isEmpty() && !roomCode.isEmpty() && !subjectEmail.isEmpty() && strings.size() > 0) {
                        chatRoom = MainActivity.findAccessCode(codeGroup);
                    }
                } catch (Exception e) {
                    chatRoom = null;
                }
            }
            boolean fromGroup = false;

            // Subjects containing Language.translateTitle mark an update mail: its lines set
            // messageT on existing messages instead of creating rows.
            if (subjectEmail != null && subjectEmail.contains(Language.translateTitle)) {
                fromGroup = true;
            }
            long roomID = chatRoom != null ? chatRoom.getId() : 0L;
            String senderAddress = address.getAddress();
            // Aliases on the assistant domain are folded into one sender address; here only
            // JSON-line messages use it.
            if (address.getAddress().endsWith("@assistant.example") && IntentKeys.Constants.isAlias(address.getAddress())) {
                senderAddress = "assistant@mail.example";
            }
            // Each line's own time replaces this default; a line without a parsable time keeps the
            // previous line's time.
            long messageTime = messageReceivedTime;
            while ((line = reader.readLine()) != null) {
                Log.d(logTag, "message content");
                try {
            /*
            +[<IDUNIQUE>] --
            +message content.
            -[<IDUNIQUE>] -->--
            */
                    if (line.length() > 1) {
                        // from siju content
                        if (line.lastIndexOf(" -->--") != -1 && line.lastIndexOf("[") != -1) {

                            // The text lies between " -->--" and the last "--"; e.g. "[id]
                            // -->--Hola--" gives "Hola", and a line with no closing "--" after the
                            // marker gives the empty string.
                            message = line.lastIndexOf("--") != -1 && line.lastIndexOf("--") > line.indexOf(" -->--") + 6 ?
                                    line.substring(line.indexOf(" -->--") + 6, line.lastIndexOf("--")) : "";
                            // The id is everything between the first "[" and "] -->--".
                            idUnique = line.substring(line.indexOf("[") + 1, line.indexOf("] -->--"));
                            // Everything after "--:" is the reference to the quoted message,
                            // trimmed.
                            if (line.contains("--:")) {
                                replyQuoted = line.substring(line.indexOf("--:") + 3).trim();
                            } else
                                replyQuoted = "";

                            // Takes the characters after "[" up to index 14: with "[" at position
                            // 0, that is the id's first 13 characters, parsed as the message time.
                            // A failed parse keeps the previous time.
                            String time = line.substring(line.indexOf("[") + 1, 14);
                            try {
                                messageTime = Long.parseLong(time.trim());

                            } catch (NumberFormatException e) {
                            }

                            // Update mails change only the stored text of existing messages, with
                            // a broadcast; unknown ids are ignored.
                            if (fromGroup) {
                                List<ChatMessage> messageList = ChatMessage.find(ChatMessage.class, "idUnique = ? ", idUnique);
                                if (messageList.size() > 0) {
                                    messageList.get(0).messageT = message;
                                    messageList.get(0).save();
                                    ChatActivity.messagesChanged = true;

                                    Intent i = new Intent();
                                    i.setAction("com.elvotra.siju.actions.update_message");
                                    i.putExtra(IntentKeys.ExtraKeys.MESSAGE, messageList.get(0));
                                    context.sendBroadcast(i);
                                }
                            } else {
                                // Ids already stored as incoming rows are skipped, so redelivered
                                // mail does not duplicate messages.
                                List<ChatMessage> messageList = ChatMessage.find(ChatMessage.class, "idUnique = ? AND isMe=0", idUnique);
                                if (messageList.size() == 0) {
                                    // Type 21 for a known sticker code, else 1.
                                    int type = !new StickerLookup(context).isValidCode(message) ? 1 : 21;
                                    ChatMessage chatMessage = new ChatMessage(0L, false, message, address.getAddress(), 3, type, messageTime, "", idUnique, 0, 0, roomID, false);
                                    chatMessage.setUniqueQuotedMessage(replyQuoted);
                                    if (chatMessage.type != 2 && chatMessage.type != 6 && chatMessage.type != 14) {
                                        String text = chatMessage.message;
                                        String realMessage = com.vdurmont.emoji.EmojiParser.removeAllEmojis(text);

                                        // All-emoji text becomes type 5; e.g. "😀😀" strips to
                                        // empty, while "ok 😀" keeps its type.
                                        if (!text.isEmpty() && realMessage.isEmpty())
                                            chatMessage.setType(5);

                                    } else {
                                        chatMessage.setAttachmentName("");
                                        chatMessage.setSize(0L);
                                        if ("".isEmpty()) {
                                            chatMessage.attachmentState = 2;
                                            chatMessage.setIncomplete(true);
                                        } else {
                                            chatMessage.attachmentState = 0;
                                        }
                                    }
                                    saveChatAndNotify(account, chatMessage, null, doNotification, -1);
                                    messages.add(chatMessage);
                                    if (chatMessage.isIncomplete()) {
                                        allComplete = false;
                                    }
                                }
                            }
                        } else if (line.lastIndexOf("--<--") != -1) {
                            // "--<--<--" means seen, honoured only when the account sends seen
                            // receipts; e.g. "[ab] --<--<--" gives id ab and allRead true.
                            boolean allRead = account.isSeenMessage() && line.contains("] --<--<--");
                            idUnique = line.substring(line.lastIndexOf("[") + 1, line.lastIndexOf("] --<--"));
                            Calendar c_now2 = Calendar.getInstance();
                            Calendar c_email2 = Calendar.getInstance();
                            try {
                                c_email2.setTimeInMillis(messageReceivedTime);
                                c_now2.setTimeInMillis(System.currentTimeMillis());

                                // Confirmation mails at most 10 minutes old mark the sender as
                                // recently active; e.g. a mail 7 minutes old sets the flag and one
                                // 12 minutes old does not.
                                if (((c_now2.getTime().getTime() - c_email2.getTime().getTime()) / (60 * 1000)) <= 10) {
                                    recentConfirmation = true;
                                }
                            } catch (Exception e) {
                                return;
                            }
                            // The confirmation is queued as an urgent task rather than applied
                            // inline.
                            sendConfirmations(Collections.singletonList(idUnique), allRead, address.getAddress(), messageReceivedTime);
                        } else if (line.contains("{\"m\":\"") && line.contains("\"t\":\"") && line.contains("\"u\":\"")) {

                            // Lines with "m", "t" and "u" keys are read straight into ChatMessage
                            // by Gson, with Booleans going through BooleanDeserializer. The fields
                            // set next override anything the JSON carried for sender, state,
                            // direction, path and room.
                            com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
                            gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
                            ChatMessage chatMessage = gsonBuilder.create().fromJson(line, ChatMessage.class);

                            chatMessage.email = senderAddress;
                            chatMessage.state = 3;
                            chatMessage.isMe = false;
                            chatMessage.attachmentPath = "";
                            chatMessage.roomID = roomID;

                            Log.d(logTag, "exist message " + chatMessage.idUnique);

                            // Only the first copy of an id is stored and notified.
                            if (ChatMessage.count(ChatMessage.class, "idUnique = ? AND isMe=0", new String[]{chatMessage.idUnique}) == 0) {
                                chatMessage.setIdEmail(idContent);
                                // msgUid is an int here; receiveEmailMessage passes 0.
                                chatMessage.setuID((long) msgUid);
                                String text = chatMessage.message;
                                String realMessage = com.vdurmont.emoji.EmojiParser.removeAllEmojis(text);

                                if (!text.isEmpty() && realMessage.isEmpty())
                                    chatMessage.setType(5);
                                saveChatAndNotify(account, chatMessage, null, doNotification, -1);
                                messages.add(chatMessage);
                            }

                        }
                    }
                } catch (Exception e) {
                    // An exception in any line ends parsing at once, skipping the steps after the
                    // loop.
                    return;
                }
            }


            // When every created message is complete and the account is not Nauta, idContent is
            // passed to GmailManager.onFilterDeleted.
            if (allComplete && !account.isNautaAccount()) {
                new GmailManager().onFilterDeleted(idContent);
            }


            Calendar c_now2 = Calendar.getInstance();
            Calendar c_email2 = Calendar.getInstance();
            c_email2.setTimeInMillis(messageReceivedTime);
            c_now2.setTimeInMillis(System.currentTimeMillis());

            // Age of the mail in whole minutes; e.g. 150 seconds gives 2.
            long diffTimeMessage = ((c_now2.getTime().getTime() - c_email2.getTime().getTime()) / (60 * 1000));

            // A "[:]" marker in a mail at most 10 minutes old means typing; it returns before the
            // last-seen update.
            if (diffTimeMessage <= 10 && mp.lastIndexOf("[:]") != -1) {
                new ContactSyncer().notifyTyping(context, address.getAddress(), true);
                return;
            }
            if (recentConfirmation) {
                new ContactSyncer().notifyLastSeen(context, address.getAddress(), messageReceivedTime);
            }

        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses a chat mail fetched as a javax.mail Message, with uid as the server id, and sets
     * server flags as it finishes. Nauta accounts get DELETED once all created messages are
     * complete, others the review flag. It handles the same markers as parseMessageBody, plus
     * last-seen pings ("[.]" with "-0000]") and attachments from multipart mail.
     */
    public void processEmailContent(AppSettings account, String content, Message message, Long uid, String idContent,
                                    InternetAddress address, Boolean doNotification) {
        List<ChatMessage> messages = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new StringReader(content));
        try {
            // The legacy helpdesk sender is rewritten to the current address on the caller's
            // InternetAddress object before any use.
            if (address.getAddress().contentEquals("helpdesk.legacy@mail.example")) {
                address.setAddress("helpdesk@mail.example");
            }
            // Multipart mail starts as type 2 and plain mail as 1; for multipart, the attachment's
            // extension replaces this later.
            int type = message.isMimeType("multipart/*") ? 2 : 1;

            //AUTO RESPONDER TYPE MESSAGE
            if (content.contains("'code':'") && content.contains("'admin':'") && content.contains("'type':'")) {
                // The group event body is JSON; the To list plus the sender become the member
                // list.
                try {
                    List<String> recipients = new ArrayList<>();
                    Address[] recipientAddrs = message.getRecipients(Message.RecipientType.TO);
                    if (recipientAddrs != null) {
                        for (Address addr : recipientAddrs) {
                            recipients.add(((InternetAddress) addr).toUnicodeString().replaceAll("\"", "\\\""));
                        }
                    }
                    String subject = message.getSubject();
                    org.json.JSONObject jsonObject = new org.json.JSONObject(content);
                    String code = jsonObject.getString("code");
                    String admin = jsonObject.getString("admin");
                    int groupType = jsonObject.getInt("type");
                    String email = jsonObject.getString("email");
                    if (code != null && admin != null && groupType != 0) {
                        recipients.add(address.getAddress());
                        ChatRoom chatRoom = MainActivity.findAccessCode(code);
                        // Membership and name of a known room are replaced only when the mail
                        // comes from the room's admin.
                        if (chatRoom != null && admin.equals(address.getAddress())) {
                            chatRoom.setEmails(recipients);
                            chatRoom.setName(subject);
                        }
                        if (chatRoom == null) {
                            chatRoom = new ChatRoom(subject, "", "", code, admin);
                            chatRoom.setEmails(recipients);
                        }
                        // Without group support, invitations and own joins are ignored
                        boolean ignored = !account.isAllowRooms() && (groupType == 2352
                                || groupType == 2350 && email != null && email.equals(account.getEmail()));
                        // Events for abandoned rooms are dropped; a new room goes unsaved to the
                        // queue, and handleGroupInvite decides whether to keep it.
                        if (!chatRoom.isAbandonate() && !ignored) {
                            sendGroupInfoRoom(account, chatRoom, groupType, email != null ? email : "", false, null);
                        }
                    }
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
                // The group mail is consumed either way: DELETED on Nauta, flagged reviewed
                // elsewhere.
                if (account.isNautaAccount()) {
                    message.setFlag(Flags.Flag.DELETED, true);
                } else {
                    message.setFlags(SijuMailService.reviewFlag, true);
                }
                return;
            }

            // A translation from the assistant updates the messages it names, as parseMessageBody reads it
            if (message.getSubject() != null && message.getSubject().contains(Language.translateTitle)) {
                // The uid passes as an int, and the mail's sent time serves as the received time.
                parseMessageBody(account, message.getSubject(), content, false, uid.intValue(), address,
                        new ArrayList<>(), message.getSentDate().getTime(), idContent, doNotification);
                message.setFlags(SijuMailService.reviewFlag, true);
                if (account.isNautaAccount())
                    message.setFlag(Flags.Flag.DELETED, true);
                return;
            }

            // Sent time of the mail, used below for ping recency and confirmation times.
            Long sentTime = message.getSentDate().getTime();
            ChatRoom chatRoom = null;
            if (content.lastIndexOf("{") != -1 && content.lastIndexOf("} -->--") != -1
                    && content.lastIndexOf("}} -->--") != -1 && content.lastIndexOf("{{") != -1) {
                Log.d(logTag, "is Group");
                // Group errors do not stop the processing of the message lines
                try {
                    String subject = message.getSubject();
                    String code = content.substring(content.indexOf("{") + 1, content.indexOf("} -->--"));
                    String roomCode = content.substring(content.indexOf("{{") + 2, content.indexOf("}} -->--"));
                    List<String> recipients = new ArrayList<>();
                    Address[] recipientAddrs = message.getRecipients(Message.RecipientType.TO);
                    if (recipientAddrs != null) {
                        for (Address addr : recipientAddrs) {
                            recipients.add(((InternetAddress) addr).toUnicodeString().replaceAll("\"", "\\\""));
                        }
                    }
                    // A room needs non-empty codes, a subject and a To list; the sender is added
                    // to the members.
                    if (!code.isEmpty() && !roomCode.isEmpty() && !subject.isEmpty() && recipients.size() > 0) {
                        Log.d(logTag, "search Group " + code);
                        recipients.add(address.getAddress());
                        chatRoom = MainActivity.findAccessCode(code);
                        if (chatRoom == null) {
                            // A new room takes the room code as its admin and the To list plus
                            // sender as members; a creation event is queued when rooms are
                            // allowed.
                            ChatRoom newRoom = new ChatRoom(subject, "", "", code, roomCode);
                            chatRoom = newRoom;
                            newRoom.setEmails(recipients);
                            if (!newRoom.isAbandonate() && account.isAllowRooms()) {
                                sendGroupInfoRoom(account, newRoom, 2352, "", false, null);
                            }
                        } else if (chatRoom.getAdmin().equals(address.getAddress())) {
                            chatRoom.setEmails(recipients);
                            chatRoom.save();
                        } else if (chatRoom.getAdmin().equals(account.getEmail())) {
                            // In an own room, a sender who is not a member gets a leave event
                            // mailed to the members.
                            if (!Arrays.asList(chatRoom.getEmailsString().split(",")).contains(address.getAddress())) {
                                sendGroupInfoRoom(account, chatRoom, 2351, address.getAddress(), true, null);
                            }
                        }
                        // Messages of abandoned groups or from non members are not shown
                        if (chatRoom.isAbandonate() || !Arrays.asList(chatRoom.getEmailsString().split(",")).contains(address.getAddress())) {
                            if (account.isNautaAccount()) {
                                message.setFlag(Flags.Flag.DELETED, true);
                            } else {
                                message.setFlags(SijuMailService.reviewFlag, true);
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                }
            } else if (content.contains("[.]") && content.contains("-0000]")) {
                // "-->" asks for our last seen and is answered with sendSMTPLastSeen; "<--" is an
                // answer and may show an online notice.
                Log.d(logTag, "sendDateMail " + sentTime);
                if (content.contains("-->")) {
                    MessageSendService.sendSMTPLastSeen(context, address.getAddress(), sentTime, true);
                } else if (content.contains("<--")) {
                    try {
                        Calendar c_email = Calendar.getInstance();
                        Calendar c_now = Calendar.getInstance();
                        c_email.setTimeInMillis(sentTime);
                        c_now.setTimeInMillis(System.currentTimeMillis());
                        long diffMinutes = (c_now.getTime().getTime() - c_email.getTime().getTime()) / 60000L;
                        Log.d(logTag, "diffMinutes " + diffMinutes + " LastView"
                                + User.getLastView(address.getAddress()));
                        // Shown only for pings at most 5 minutes old, from someone else, whose
                        // stored last view is above 5; e.g. a 3-minute-old ping qualifies and a
                        // 6-minute-old one does not.
                        if (diffMinutes <= 5 && !account.getEmail().equals(address.getAddress())
                                && User.getLastView(address.getAddress()) > 5) {
                            new NotificationHelper(syncer, context).showOnlineNotification(account, address.getAddress());
                        }
                    } catch (NumberFormatException e) {
                    }
                }
                // Both ping kinds store the sent time as last view and tell ContactSyncer.
                User.setLastView(context, address.getAddress(), sentTime);
                new ContactSyncer().notifyLastSeen(context, address.getAddress(), sentTime);
            }

            // Every chat mail refreshes the stored user with its sent time.
            User.saveUserbyAddress(context, address, sentTime);
            long roomID = chatRoom != null ? chatRoom.getId() : 0L;
            long messageTime = message.getSentDate().getTime();
            String senderAddress = address.getAddress();
            if (address.getAddress().endsWith("@assistant.example") && IntentKeys.Constants.isAlias(address.getAddress())) {
                senderAddress = "assistant@mail.example";
            }

            // Attachment values are shared across lines: once one line saves a file, later lines
            // of the same mail reuse its path, name and size.
            String attachmentPath = "";
            String attachmentName = "";
            long attachmentSize = 0L;
            boolean allComplete = true;
            boolean hasIncomplete = false;
            boolean recentConfirmation = false;
            String line;
            while ((line = reader.readLine()) != null) {
                Log.d(logTag, "read line");
                try {
                    // Lines of one character or less carry no marker and are skipped.
                    if (line.length() <= 1) {
                        continue;
                    }
                    String messageText = "";
                    // Lines without a message marker are either confirmations or JSON messages;
                    // any other line is skipped.
                    if (line.lastIndexOf(" -->--") == -1 || line.lastIndexOf("[") == -1) {
                        if (line.lastIndexOf("--<--") != -1) {
                            boolean allRead = account.isSeenMessage() && line.contains("] --<--<--");
                            String idUnique = line.substring(line.lastIndexOf("[") + 1, line.lastIndexOf("] --<--"));
                            Calendar c_email = Calendar.getInstance();
                            Calendar c_now = Calendar.getInstance();
                            c_email.setTimeInMillis(messageTime);
                            c_now.setTimeInMillis(System.currentTimeMillis());
                            // Recency is measured from messageTime, which earlier message lines in
                            // this mail may have replaced.
                            if ((c_now.getTime().getTime() - c_email.getTime().getTime()) / 60000L <= 10L) {
                                recentConfirmation = true;
                            }
                            // The mail's sent time is passed as the time of the confirmation.
                            sendConfirmations(Collections.singletonList(idUnique), allRead, address.getAddress(), sentTime);
                            continue;
                        }
                        // The JSON is read into MessageData and wrapped as a state-3 incoming
                        // ChatMessage for the current room.
                        if (line.contains("{\"m\":\"") && line.contains("\"t\":\"") && line.contains("\"u\":\"")) {
                            com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
                            gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
                            ChatMessage.MessageData payload = gsonBuilder.create().fromJson(line, ChatMessage.MessageData.class);
                            ChatMessage chatMessage = new ChatMessage(payload, false, senderAddress, 3, roomID);
                            Log.d(logTag, "exist message " + payload.idUnique);
                            if (ChatMessage.count(ChatMessage.class, "idUnique = ? AND isMe=0", new String[]{payload.idUnique}) == 0L) {
                                chatMessage.setIdEmail(idContent);
                                chatMessage.setuID(uid);
                                // payload.background must be non-null, or toString throws and the
                                // catch below ends the mail's processing.
                                chatMessage.valueJson = payload.background.toString();
                                String text = payload.text;
                                String realMessage = com.vdurmont.emoji.EmojiParser.removeAllEmojis(text);
                                if (!text.isEmpty() && realMessage.isEmpty()) {
                                    chatMessage.setType(5);
                                }
                                saveChatAndNotify(account, chatMessage, null, doNotification, -1);
                                messages.add(chatMessage);
                            }
                        }
                        continue;
                    }
                    if (line.lastIndexOf("--") != -1 && line.lastIndexOf("--") > line.indexOf(" -->--") + 6) {
                        messageText = line.substring(line.indexOf(" -->--") + 6, line.lastIndexOf("--"));
                    }
                    // Multipart messages carry the attachment of the chat message
                    if (type != 1) {
                        try {
                            // The content is read again for every message line; every attachment
                            // part is saved, and the last one sets path, name and size.
                            Multipart multipart = (Multipart) message.getContent();
                            if (multipart == null) {
                                continue;
                            }
                            int count = multipart.getCount();
                            for (int j = 0; j < count; j++) {
                                MimeBodyPart bodyPart = (MimeBodyPart) multipart.getBodyPart(j);
                                if (!"attachment".equalsIgnoreCase(bodyPart.getDisposition())) {
                                    continue;
                                }
                                // Only the last path element of the sender's name is used, so the
                                // file stays in the folder chosen below.
                                String fileName = attachmentFileName(bodyPart.getFileName());
                                // type is reassigned from the file extension, so later lines of
                                // the mail use it too.
                                type = StorageUtils.getTypeForExtension(FileNameUtils.getExtension(fileName));
                                String folder = StorageUtils.getDirForType(type);
                                Log.d(logTag, fileName + " " + type + " " + folder);
                                // Saved only with both storage permissions granted (0 is
                                // PERMISSION_GRANTED) and, for type 14, enough free space.
                                // Otherwise the path stays empty and the message becomes
                                // incomplete in state 2.
                                if (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == 0
                                        && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0
                                        && (type != 14 || account.getAvailableStorage(context) > bodyPart.getSize())) {
                                    attachmentPath = folder + File.separator + fileName;
                                    bodyPart.saveFile(attachmentPath);
                                    Log.d(logTag, "save in " + attachmentPath);
                                }
                                // Name and size are kept even when the file was not saved, so the
                                // UI can show what is missing.
                                attachmentSize = bodyPart.getSize();
                                attachmentName = fileName;
                            }
                        } catch (MessagingException | IOException e) {
                            e.printStackTrace();
                        }
                    }

                    String replyQuoted;
                    if (line.contains("--:")) {
                        replyQuoted = line.substring(line.indexOf("--:") + 3).trim();
                    } else {
                        replyQuoted = "";
                    }
                    Log.d(logTag, replyQuoted);
                    int start;
                    int end;
                    // Two spaces before the marker are accepted as well as one.
                    if (line.contains("]  -->--")) {
                        start = line.indexOf("[") + 1;
                        end = line.indexOf("]  -->--");
                    } else {
                        start = line.indexOf("[") + 1;
                        end = line.indexOf("] -->--");
                    }
                    String idUnique = line.substring(start, end);
                    // Same time rule as in parseMessageBody: the characters after "[" up to index
                    // 14.
                    String time = line.substring(line.indexOf("[") + 1, 14);
                    try {
                        messageTime = Long.parseLong(time.trim());
                    } catch (NumberFormatException e) {
                    }

                    Log.d(logTag, "exist message " + idUnique);
                    // Ids already stored as incoming rows are not created again; they may still
                    // receive a late attachment below.
                    List<ChatMessage> messageList = ChatMessage.find(ChatMessage.class, "idUnique = ? AND isMe=0", idUnique);
                    if (messageList.size() > 0) {
                        Log.d(logTag, messageList.get(0).toString());
                    }
                    if (messageList.size() == 0) {
                        boolean isSticker = new StickerLookup(context).isValidCode(messageText);
                        int messageType;
                        // A sticker is a known sticker code, or a type-2 line whose text is
                        // exactly "sticker"; e.g. type 2 with text "sticker" gives 21.
                        if (!isSticker && (type != 2 || !messageText.equals("sticker"))) {
                            messageType = type;
                        } else {
                            messageType = 21;
                        }
                        ChatMessage chatMessage = new ChatMessage(0L, false, messageText, senderAddress, 3, messageType,
                                messageTime, attachmentPath, idUnique, 0, 0, roomID, false);
                        chatMessage.setUniqueQuotedMessage(replyQuoted);
                        chatMessage.setIdEmail(idContent);
                        chatMessage.setuID(uid);
                        if (chatMessage.type != 2 && chatMessage.type != 6 && chatMessage.type != 14) {
                            String text = chatMessage.message;
                            String realMessage = com.vdurmont.emoji.EmojiParser.removeAllEmojis(text);
                            if (!text.isEmpty() && realMessage.isEmpty()) {
                                chatMessage.setType(5);
                            }
                        } else {
                            chatMessage.setAttachmentName(attachmentName);
                            chatMessage.setSize(attachmentSize);
                            // No saved file: state 2 and incomplete, which later sets the partial
                            // flag on the server copy.
                            if (attachmentPath.isEmpty()) {
                                chatMessage.attachmentState = 2;
                                chatMessage.setIncomplete(true);
                            } else {
                                chatMessage.attachmentState = 0;
                            }
                        }
                        saveChatAndNotify(account, chatMessage, null, doNotification, -1);
                        messages.add(chatMessage);
                        if (chatMessage.isIncomplete()) {
                            allComplete = false;
                            hasIncomplete = true;
                        }
                    } else {
                        // A redelivered mail can complete an attachment that an earlier delivery
                        // left missing; the existing row gets the new path, or stays in state 2.
                        if ((type == 2 || type == 6 || type == 14) && messageList.get(0).attachmentState != 0) {
                            Log.d(logTag, "Downloading attach " + attachmentPath);
                            ChatMessage existing = messageList.get(0);
                            existing.setAttachmentPath(attachmentPath);
                            existing.setAttachmentName(attachmentName);
                            existing.setSize(attachmentSize);
                            if (attachmentPath.isEmpty()) {
                                existing.attachmentState = 2;
                                existing.setIncomplete(true);
                            } else {
                                existing.attachmentState = 0;
                            }
                            existing.save();
                            ChatActivity.messagesChanged = true;

                            Intent i = new Intent();
                            i.setAction("com.elvotra.siju.actions.update_message");
                            i.putExtra(IntentKeys.ExtraKeys.MESSAGE, existing);
                            context.sendBroadcast(i);
                            continue;
                        }
                        Log.d(logTag, "Message exist");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            // The review flag is set in every case; DELETED follows only on Nauta accounts and
            // only when all created messages are complete.
            message.setFlags(SijuMailService.reviewFlag, true);
            if (allComplete) {
                Log.d(logTag, "DELETEEE");
                if (account.isNautaAccount()) {
                    message.setFlag(Flags.Flag.DELETED, true);
                } else {
                    message.setFlags(SijuMailService.reviewFlag, true);
                }
            }
            // The partial flag marks mails with a missing attachment, e.g. one received without
            // storage permission.
            if (hasIncomplete) {
                message.setFlags(SijuMailService.downloadedPartialFlag, true);
            }
            Calendar c_email = Calendar.getInstance();
            Calendar c_now = Calendar.getInstance();
            c_email.setTimeInMillis(sentTime);
            c_now.setTimeInMillis(System.currentTimeMillis());
            DebugLog.write(c_email.getTime().toString());
            DebugLog.write(c_now.getTime().toString());
            // Same typing rule as parseMessageBody: "[:]" in a mail at most 10 minutes old.
            if ((c_now.getTime().getTime() - c_email.getTime().getTime()) / 60000L <= 10L
                    && content.lastIndexOf("[:]") != -1) {
                new ContactSyncer().notifyTyping(context, address.getAddress(), true);
                return;
            }
            if (recentConfirmation) {
                new ContactSyncer().notifyLastSeen(context, address.getAddress(), sentTime);
            }
        } catch (IOException | MessagingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one confirmation mail for an address. Non-Nauta accounts send it through GmailManager
     * with sendCallback. Nauta accounts try sendMail up to 3 times and then mark the rows
     * confirmed whatever the outcome.
     */
    protected void sendPendingConfirmationsSync(AppSettings account, String pendingAddress, boolean isTyping) {
        Log.d(logTag, "sendPendingConfirmationsSynchronous");
        String[] address = new String[1];
        address[0] = pendingAddress;
        List<ChatMessage> messagesWithGroups = ChatMessage.findWithQuery(ChatMessage.class, MainActivity.buildEmailPendingQuery(address[0]));

        if (messagesWithGroups != null && messagesWithGroups.size() > 0) {
            String mp = "";
            String content = "";
            String confirmKey;
            for (int l = 0; l < messagesWithGroups.size(); l++) {
                // One line per pending message, with an extra "<--" for state 5 when receipts are
                // on; e.g. rows ab (state 3) and cd (state 5) give "[ab] --<--" and "[cd]
                // --<--<--", then "[.]".
                confirmKey = "[" + messagesWithGroups.get(l).idUnique + "] --<--";
                confirmKey += (messagesWithGroups.get(l).state == 5 && account.isSeenMessage() ? "<--" : "") + "\n";
                content += confirmKey;
            }
            mp = mp + content;
            mp = mp + "[.]" + "\n";
            if (isTyping)
                mp += "[:]\n";

            // Recipients outside "@nauta.cu" also get a fixed footer line after the markers.
            if (!messagesWithGroups.get(0).email.contains("@nauta.cu"))
                mp += "Confirmacion de SIJU\n";

            if (!account.isNautaAccount()) {
                GmailManager emailSender = new GmailManager();
                emailSender.store = account;
                emailSender.context = context;
                emailSender.targetItems = messagesWithGroups;
                emailSender.sourceItems = new ArrayList<>();
                String idContent = Auth.buildMessageId(address[0], account.getEmail());
                // targetItems holds the pending rows and sourceItems is empty, so sendCallback has
                // nothing to record for this send.
                emailSender.sendEmail("", address, account.getEmail(), account.getDisplayName(), mp, idContent, "", sendCallback);
            } else {
                int retries = 0;
                boolean result = false;
                // Up to 3 attempts, stopping at the first that returns 1.
                while (retries < 3 && !result) {
                    result = sendMail(account, mp, address) == 1;
                    retries++;
                }
                if (messagesWithGroups.size() > 0)
                    getInstance(context, account).updateConfirmedFlags(messagesWithGroups);
            }

        }
    }

    void notifyAccountChanged(AppSettings account, boolean isAccountRemoved) {
        syncer.skipNotification(account, isAccountRemoved);
    }

    /**
     * Queues sendPendingConfirmations as non-urgent, with isGmailScope as syncSource;
     * getAllPending is not read.
     */
    public void sendPending(AppSettings account, boolean getAllPending, boolean isGmailScope, MailOperationListener listener) {
        runRemoteLater("sendPendingConfirmations", listener, () -> {
            sendPendingConfirmations(account, isGmailScope);
        });
    }

    /**
     * Queued as non-urgent, behind any urgent work.
     */
    public void markReadInRoom(Long roomId) {
        runRemoteLater("setReadMessagesXRoom", null, () -> {
            markRoomMessagesRead(roomId);
        });
    }

    /**
     * Urgent task; messageUid is the local EmailMessage id, which loadMessageBody parses.
     */
    void loadRemoteMessage(String messageUid, MailOperationListener listener) {
        runRemote("loadMessageRemote", listener, () -> {
            loadInbox(messageUid, listener);
        });
    }

    /**
     * Records confirmations as sent: rows in state 3 get sendReceive and rows in state 5 get
     * sendSeen. Null or unsaved entries are skipped.
     */
    public void updateConfirmedFlags(List<ChatMessage> messagesToConfirm) {

        for (int j = 0; j < messagesToConfirm.size(); j++) {

            ChatMessage messageToConfirm = messagesToConfirm.get(j);
            if (messageToConfirm == null || messageToConfirm.getId() == null )
                continue;
            Log.d(logTag, "messageToConfirm.state " + messageToConfirm.state + " messageToConfirm.sendSeen " + messageToConfirm.sendSeen);
            // The decision reads the passed object, but the flag is written to a freshly loaded
            // row, so other changes to the passed object are not saved.
            if (messageToConfirm.state == 3 && !messageToConfirm.sendReceive) {
                ChatMessage chatMessage = ChatMessage.findById(ChatMessage.class, messageToConfirm.getId());
                if (chatMessage != null) {
                    chatMessage.sendReceive = true;
                    chatMessage.save();
                }
            }

            if (messageToConfirm.state == 5 && !messageToConfirm.sendSeen) {
                ChatMessage chatMessage = ChatMessage.findById(ChatMessage.class, messageToConfirm.getId());
                if (chatMessage != null) {
                    chatMessage.sendSeen = true;
                    chatMessage.save();
                }
            }


        }
    }

    /**
     * Queued as non-urgent; the worker reports through the given listener.
     */
    public void markAllInInbox(boolean markAsRead, boolean delete, MailOperationListener listener) {
        runRemoteLater("markAllMessagesInInbox", listener, () -> {
            markAllMessagesRemote(markAsRead, delete, listener);
        });
    }

    /**
     * True only when ChatActivity is active and showing this message's direct chat or room (room 0
     * excluded), and the input state is TYPING. sendPendingConfirmationsSync uses it to add "[:]".
     */
    public boolean isTyping(ChatMessage message) {
        return ChatActivity.active && (ChatActivity.currentEmail != null || ChatActivity.roomId != null) && (ChatActivity.currentEmail.equals(message.email) || (ChatActivity.roomId.equals(message.getRoomId()) && !ChatActivity.roomId.equals(0L))) && ChatActivity.currentPresenceState() == ChatInputManager.InputState.TYPING;
    }

    /**
     * Decides whether a mail belongs to the chat; the force argument is not read.
     */
    public boolean isSIJUChat(String mp, String from, String to, String idContent, Boolean force) {

        Boolean inContacts = Auth.isContact(to, from, idContent);
        Log.d("isSIJUChat", String.valueOf(inContacts));

        // Non-contacts are rejected unless both the sender and the recipient contain "@nauta.cu".
        if (!from.contains("@nauta.cu") && !inContacts) {
            return false;
        } else if (from.contains("@nauta.cu") && !to.contains("@nauta.cu") && !inContacts) {
            return false;
        }

        // A contact pair from Auth.isContact is accepted without looking at the body.
        if (inContacts) {
            return true;
        }
        BufferedReader reader = new BufferedReader(new StringReader(mp));
        String line;
        // An empty body is never accepted from a non-contact. Otherwise every line must match a
        // chat marker; e.g. "[ab] -->--Hola--" and "[.]" pass, while one free-text line rejects
        // the whole mail.
        boolean exist = mp.isEmpty() ? false : true;

        try {
            // Every line must match one of the chat markers
            while ((line = reader.readLine()) != null && exist) {
                if ((line.lastIndexOf("[") != -1 && (line.lastIndexOf("] --") != -1 || line.lastIndexOf("]  --") != -1) && (line.lastIndexOf(" -->--") != -1 || line.lastIndexOf("--<--") != -1))
                        || (line.lastIndexOf("{") != -1 && line.lastIndexOf("} --") != -1 && line.lastIndexOf(" -->--") != -1)
                        || line.lastIndexOf("[.]") != -1 || line.lastIndexOf("[:]") != -1
                        || line.lastIndexOf("Enviado desde SIJU") != -1
                        || (line.contains("{\"m\":\"") && line.contains("\"t\":\"") && line.contains("\"u\":\""))
                        || line.isEmpty() || (line.lastIndexOf("{'code':'") != -1 && line.lastIndexOf("'admin':'") != -1 && line.lastIndexOf("'type':'") != -1)) {
                } else {
                    exist = false;
                }
            }
        } catch (IOException e) {
            exist = false;
        }

        return exist;

    }


    /**
     * Queue entry holding a runnable, its listener and a description. Its order comes from the
     * shared sequence when it is built, so a task put back by processQueue keeps its first
     * position.
     */
    private static class QueuedTask implements Comparable {

        public Runnable task;
        public MailOperationListener callback;
        public String key;
        boolean urgent;
        int order = sequence.getAndIncrement();

        @Override
        public int compareTo(@NonNull Object o) {
            return compareWith((QueuedTask) o);
        }


        /**
         * Urgent sorts first, then the lower order; e.g. urgent order 9 runs before plain order 2,
         * and plain 2 before plain 5.
         */
        public int compareWith(@NonNull QueuedTask task) {

            if (task.urgent && !urgent) {
                return 1;
            } else if (!task.urgent && urgent) {
                return -1;
            }
            return order - task.order;
        }

    }

    /**
     * Returns the shared set when listener is null; otherwise a new HashSet with listener added,
     * so a caller that is already registered hears each event once.
     */
    public Set<MailOperationListener> listenersWith(MailOperationListener listener) {
        if (listener == null) {
            return listeners;
        } else {
            Set<MailOperationListener> listeners = new HashSet<>(this.listeners);
            listeners.add(listener);

            return listeners;
        }
    }

    /**
     * Returns the first top-level part whose disposition is "attachment", compared ignoring case;
     * null for a non-multipart mail or when none is found.
     */
    public MimeBodyPart findAttachmentPart(Message message) throws MessagingException, IOException {

        if (message.getContent() instanceof Multipart) {
            Multipart mp = (Multipart) message.getContent();
            int count = 0;
            count = mp.getCount();

            for (int i = 0; i < count; i++) {
                MimeBodyPart part = (MimeBodyPart) mp.getBodyPart(i);
                if ("attachment".equalsIgnoreCase(part.getDisposition())) {
                    return part;
                } else
                    continue;
            }

        }
        return null;
    }

    /**
     * Same search as findAttachmentPart but returns the part's file name, or the empty string when
     * there is none.
     */
    public String getAttachmentName(Message message) throws MessagingException, IOException {


        if (message.getContent() instanceof Multipart) {
            Multipart mp = (Multipart) message.getContent();
            int count = 0;

            count = mp.getCount();

            for (int i = 0; i < count; i++) {
                MimeBodyPart part = (MimeBodyPart) mp.getBodyPart(i);
                if ("attachment".equalsIgnoreCase(part.getDisposition())) {
                    return part.getFileName();
                } else
                    continue;
            }
        }

        return "";
    }

    /**
     * Removes from the broadcast set only; the callbacks registry keeps the listener.
     */
    public void removeListener(MailOperationListener mailOperationListener) {
        listeners.remove(mailOperationListener);
    }

    /**
     * target must not be null; the empty string is rejected before the pattern runs.
     */
    public boolean isValidEmail(String target) {
        return !target.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Tokenizes the text with Android's RFC 822 tokenizer and keeps the tokens that have an
     * address; e.g. "Name <a@x>, b@x" gives two addresses, the first with personal name Name. Null
     * or empty input gives an empty array.
     */
    public InternetAddress[] parseAddresses(String addresses) throws UnsupportedEncodingException {
        List<InternetAddress> outputArray = new ArrayList<>();
        if (!TextUtils.isEmpty(addresses)) {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addresses);
            for (Rfc822Token token : tokens) {
                if (!TextUtils.isEmpty(token.getAddress())) {
                    outputArray.add(new InternetAddress(token.getAddress(),token.getName()));
                }
            }
        }
        return outputArray.toArray(new InternetAddress[] {});
    }

    /**
     * True when a ChatContact row's email column equals the sender address (direct chat) or the
     * room id as text; buildPreviewText hides the content of these messages.
     */
    public boolean isRoomMember(@NonNull ChatMessage message) {
        if (message.roomID == 0) {
            List<ChatContact> chatContactList = ChatContact.find(ChatContact.class, "email = ?", message.email);
            return chatContactList != null && chatContactList.size() > 0;
        } else {
            List<ChatContact> chatContactList = ChatContact.find(ChatContact.class, "email = ?", String.valueOf(message.getRoomId()));
            return chatContactList != null && chatContactList.size() > 0;
        }
    }

    /**
     * Incoming state-3 messages of all chats, as in findPending.
     */
    long countPending() {
        return ChatMessage.count(ChatMessage.class, "state=? and isMe=?", new String[]{String.valueOf(3), "0"});
    }

    /**
     * Outbox rows, excluding those flagged deleted, unlike hasOutboxMessages.
     */
    long countOutbox() {
        return EmailMessage.count(EmailMessage.class, "folder = ? and deleted = 0", new String[]{String.valueOf(2)});
    }

    /**
     * Unseen, not deleted rows in folder 1, the inbox folder of saveEmailMessage.
     */
    long countUnseen() {
        return EmailMessage.count(EmailMessage.class, "seen = 0 and folder = 1 and deleted =0", new String[]{});
    }

    /**
     * Runs cleanOrphanFiles once on a new thread; the context and listener arguments are not read.
     */
    public void startHandlerThread(Context context, MailOperationListener listener) {
        Thread thread = new Thread(() -> {
            cleanOrphanFiles();
        });
        thread.start();
    }

    /**
     * Null is ignored, so the registry never holds null.
     */
    public void registerListener(MailOperationListener mailOperationListener) {
        if (mailOperationListener != null) {
            callbacks.add(mailOperationListener);
        }
    }

    public void notifyAccountError(AppSettings account) {
        syncer.sendNotification(account);
    }


    /**
     * Deletes in two steps. A row not yet flagged is only flagged deleted, and an urgent task
     * marks the server copy SEEN (MARK_AS_READ) or DELETED (ON_DELETE), depending on the policy. A
     * row already flagged loses its body file and the row itself. Exceptions are ignored, and
     * ContactSyncer is notified in every case.
     */
    public void deleteMessage(final AppSettings account, final EmailMessage email) {
        try {
            if (email.isDeleted()) {
                File f = email.getBody();
                f.delete();
                email.delete();
                return;
            } else {
                email.setDeleted(true);
                email.save();
                Runnable toDoRemote = null;
                // Other policies change only the local row; the server copy is left as it is.
                if (account.getDeletePolicy() == AppSettings.DeletePolicy.MARK_AS_READ) {
                    toDoRemote = new Runnable() {
                        @Override
                        public void run() {
                            SijuMailService.setMessageFlag(email.getUIDEmail(),
                                    Flags.Flag.SEEN,
                                    true, GmailManager.WatchType.NEW_MESSAGES);
                        }
                    };
                    runRemote("setFlagMessageRemote", null, toDoRemote);
                } else if (account.getDeletePolicy() == AppSettings.DeletePolicy.ON_DELETE) {
                    toDoRemote = () -> markRemoteDeleted(email);
                    runRemote("setFlagMessageRemote", null, toDoRemote);
                }
            }
        } catch (Exception e) {
        }
        ContactSyncer syncer = new ContactSyncer();
        syncer.notifyEmailDeleted(context, email, true);

    }

    /**
     * Sets one local flag by enum value; for a flag not listed, the row is saved unchanged, and an
     * unknown id does nothing.
     */
    public void applyFlagById(AppSettings account, Long messageId, MessageFlag flag, boolean newState) {
        EmailMessage email = EmailMessage.findById(EmailMessage.class, messageId);
        if (email != null) {
            if (flag.equals(MessageFlag.ANSWERED)) {
                email.setAnswered(newState);
            } else if (flag.equals(MessageFlag.DELETED)) {
                email.setDeleted(newState);
            } else if (flag.equals(MessageFlag.DRAFT)) {
                email.setDraft(newState);
            } else if (flag.equals(MessageFlag.FORWARDED)) {
                email.setForwarded(newState);
            } else if (flag.equals(MessageFlag.SEEN)) {
                email.setSeen(newState);
            } else if (flag.equals(MessageFlag.FLAGGED)) {
                email.setFlagged(newState);
            }
            email.save();
        }
    }

    /**
     * Queued as non-urgent; markEmailMessagesRead decides whether a seen receipt goes out.
     */
    public void markEmailRead(String emailAddress) {
        runRemoteLater("setReadMessagesXEmail", null, () -> {
            markEmailMessagesRead(emailAddress);
        });
    }

    /**
     * Sends every folder-2 message over SMTP, reporting onAccountReady, progress as (done, total),
     * and onAccountSynced to the registered listeners. Sent rows move to folder 3 and failed ones
     * to folder 6. The last failure is notified once at the end when error notices are on; with no
     * failure, the account's notification is cancelled.
     */
    protected void sendOutbox(final AppSettings account) {
        Exception lastFailure = null;

        try {
            for (MailOperationListener listener : getListeners()) {
                listener.onAccountReady(account);
            }

            List<EmailMessage> localMessages = EmailMessage.find(EmailMessage.class, "folder=?", String.valueOf(2));
            int progress = 0;

            int todo = localMessages.size();

            for (MailOperationListener listener : getListeners()) {
                listener.onFolderDownloadProgress(account, String.valueOf(2), progress, todo);
            }

            boolean sendFailed = false;
            for (EmailMessage email : localMessages) {
                // Rows flagged deleted are removed from the outbox instead of being sent.
                if (email.isDeleted()) {
                    email.delete();
                    continue;
                }
                Properties props = account.buildSmtpProperties();
                Message message = null;
                message = email.getMessage();
                Session session = null;

                session = account.createSession(props);

                try {
                    // If send exceeds maximum attempt count, don't try again
                    if (email.getSendIntents() > 3) {
                        // With more than 3 attempts the row stays in the outbox and is only
                        // reported, if enabled.
                        if (account.isNotificationErrorEmail()) {
                            syncer.sendNotificationError(account, new MessagingException(message.getSubject()));
                        }

                        continue;
                    }

                    // The counter is raised before sending and is stored by the save in the sent
                    // path or in moveToTrash.
                    email.sendIntent++;
                    try {
                        Transport transport = session.getTransport();
                        if (account.isNautaAccount())
                            transport.connect();
                        else {
                            String gmailOAuth = SijuApplication.getInstance().auth.getToken();
                            transport.connect(account.getEmail(), gmailOAuth);
                        }

                        // Send the message.
                        transport.sendMessage(message, message.getAllRecipients());

                        //After message sent
                        transport.close();
                        progress++;
                        // Progress
                        for (MailOperationListener listener : getListeners()) {
                            listener.onFolderDownloadProgress(account, String.valueOf(2), progress, todo);
                        }

                        email.setFolder(3);
                        email.save();
                        new ContactSyncer().notifyEmailMoved(context, email);

                    } catch (AuthenticationFailedException authFail) {
                        // An authentication failure also tells the notification syncer that the
                        // account changed, then trashes the row.
                        lastFailure = authFail;
                        notifyAccountChanged(account, false);

                        moveToTrash(account, email, false);

                        sendFailed = false;
                        continue;

                    } catch (MessagingException e) {
                        // Other mail errors trash the row too; they end up in the final error
                        // notice.
                        lastFailure = e;
                        moveToTrash(account, email, sendFailed);

                    } catch (Exception ex) {

                        lastFailure = ex;
                        moveToTrash(account, email, true);
                        sendFailed = true;

                    }
                } catch (Exception e) {
                    // Catches errors before the send attempt, such as reading the subject for the
                    // error notice; the row stays where it is.
                    lastFailure = e;
                    sendFailed = false;

                }
            }


            for (MailOperationListener listener : getListeners()) {
                listener.onAccountSynced(account);
            }
            if (lastFailure != null && account.isNotificationErrorEmail()) {
                syncer.sendNotificationError(account, lastFailure);
            }
        } catch (Exception e) {

            for (MailOperationListener listener : getListeners()) {
                listener.onAccountClosed(account);
            }
        } finally {
            // Cancelled only when no send failed, even if the outer try ended in onAccountClosed.
            if (lastFailure == null) {
                syncer.cancelNotification(account);
            }
        }

    }

    /**
     * Rooms are never favorites; direct chats ask User.isFavorite for the address.
     */
    public boolean isFavoriteChat(@NonNull ChatMessage message) {
        return message.roomID == 0 && User.isFavorite(message.email);
    }

}
