/*
 * Sends chat messages out of the app, either as Firebase upstream push messages or as plain-text
 * email built with JavaMail, and reports each outcome back to stored messages and the UI. The
 * static start helpers put action strings and extras on an Intent, and onHandleIntent switches on
 * that action on the service's worker thread. Each send path builds a line-oriented body with
 * buildConversationBody or buildMessageBody, tries push first where allowed, and otherwise sends
 * over SMTP with up to three tries or hands off to GmailManager. Synchronous sends finish at the
 * end of onHandleIntent, which updates confirmed flags, logs failures, notifies and calls
 * MainActivity.updateSendMessages; GmailManager sends finish in the shared static sendCallback
 * instead. Other static methods push contact state and seen receipts, and request an SMS through
 * an HTTP call.
 */
package com.elvotra.siju;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.elvotra.siju.Auth.Auth;
import com.elvotra.siju.ProvidersEmails.GmailListener;
import com.elvotra.siju.ProvidersEmails.GmailManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * IntentService queues intents and handles them one at a time on a single worker thread, so the
 * blocking calls below (Thread.sleep, Transport.send) never run on the UI thread.
 */
public class MessageSendService extends IntentService {
    /**
     * Incremented once per SMTP try in both retry loops; it lives as long as this service
     * instance, across every intent it handles.
     */
    private int attempts = 0;
    /**
     * Static, so it is shared by every instance and readable without one; onDestroy resets it to
     * false.
     */
    public static boolean running = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    /**
     * Outcome of one send: code 1 with a null exception marks success, code 0 with an exception
     * marks failure, and onHandleIntent starts every intent with code 2 and no exception. The
     * later checks test only whether the exception is null.
     */
    public static class SendResult {
        /**
         * Leaves message empty; only the successful sendEmail path fills it, with the outgoing
         * Message-ID.
         */
        public SendResult(Exception exception, int code) {
            this.exception = exception;
            this.code = code;
            message = "";
        }

        public SendResult(Exception exception, int code, String message) {
            this.exception = exception;
            this.code = code;
            this.message = message;
        }

        private String message;
        private Exception exception;
        private int code;

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }
    }

    private static final String TAG = "MessageSendService";

    /**
     * Supplies the single recipient address for the registration mail; the body comes from the
     * native library loaded in the static block.
     */
    public native static String email_cuenta();

    static {
        // Runs once when the class loads, before any intent is handled, so email_cuenta is linked
        // before its first call.
        System.loadLibrary("native-lib");
    }

    public MessageSendService() {
        // The name passed here names the IntentService worker thread.
        super("MessageSendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "new Intent");
        final String action = intent.getAction();
        // Every case below keys on the action, so an intent without one does nothing and reports
        // nothing.
        if (action == null) return;

        final AppSettings store = AppSettings.getInstance(this);
        // sourceItems holds the outgoing messages whose state is updated at the end; targetItems
        // holds received messages this mail acknowledges, whose confirmed flags are set only after
        // a send without error.
        final ArrayList<ChatMessage> sourceItems = new ArrayList<ChatMessage>();
        final ArrayList<ChatMessage> targetItems = new ArrayList<ChatMessage>();
        ChatMessage message = intent.getParcelableExtra("MESSAGE");
        // Code 2 with no exception is the result for paths that send nothing, so the final checks
        // treat them as not failed.
        SendResult sendResult = new SendResult(null, 2);
        switch (action) {
            case "com.elvotra.siju.actions.send_nauta_registration":
                String registrationName = intent.getStringExtra("NAME");
                String registrationPhone = intent.getStringExtra("PHONE");
                // Falls back to province 1 when the extra is missing.
                int province = intent.getIntExtra("PROVINCE", 1);
                String registrationText = "Se ha registrado la aplicaci\u00f3n Sij\u00fa con los siguientes datos:  N\u00famero de Tel\u00e9fono: "
                        + registrationPhone + " Nombre: " + registrationName + " Versi\u00f3n: "
                        + AppSettings.getVersionName(getApplicationContext()) + " Provincia: " + province;
                // The SendResult is dropped and sourceItems stays empty, so a failed registration
                // mail is neither notified nor shown in the UI.
                sendEmail(getApplicationContext(), AppSettings.getInstance(this), new String[]{email_cuenta()},
                        registrationText, "", "", "");
                break;

            case "com.elvotra.siju.actions.send_text_message":
                String[] recipients;
                String subject = "";
                boolean unrecibedMessages = intent.getBooleanExtra("UNRECIBED_MESSAGES", false);
                boolean confirmMessages = intent.getBooleanExtra("CONFIRM_MESSAGES", false);
                boolean isTyping = intent.getBooleanExtra("ISTYPING", false);
                // Returns rather than breaks, so no bookkeeping runs for an intent without a
                // message.
                if (message == null)
                    return;
                // Offline: the message still goes into sourceItems so the common end marks it
                // failed with code 0 and this error text.
                if (!ActionModeHelper.isConnected(getApplicationContext())) {
                    sendResult = new SendResult(new Exception("Parece que no tienes conexión"), 0);
                    sourceItems.add(message);
                    break;
                }
                // Messages that are delivered only through the push channel
                boolean sentAscendBD = message.email.contains("@chatapp.example") || (message.roomID == 0
                        && message.email.contains("@gmail.com") && !store.isNautaAccount());
                Log.d(TAG, "status " + message.state);
                // Push is tried first. sendPushMessage returns true only when the push went out
                // (or was already delivered) and no pending messages for that contact remain;
                // push-only addresses never fall back to email. Either way the else branch logs
                // and returns without the common end.
                if (!sendPushMessage(getApplicationContext(), message, store) && !sentAscendBD) {
                    Log.d(TAG, "status " + message.state);
                    int msgDirection = 2;
                    Log.d(TAG, "Quedan mensajes pendientes " + store.isSuscribed());
                    // Room id 0 means a one-to-one chat with message.email; any other id is a
                    // group whose recipients are every member except this account, and the room
                    // name becomes the subject.
                    if (message.getRoomId() == 0) {
                        recipients = new String[1];
                        recipients[0] = (message.email.equals("user1@chatapp.example")) ? "user1@relay.example" : message.email;
                    } else {
                        ChatRoom room = ChatRoom.findById(ChatRoom.class, message.getRoomId());
                        // A room id with no stored room ends the intent silently.
                        if (room == null) return;
                        // The array is sized from one call and filled by calling
                        // getEmailsWithoutMe again on every pass, so that method must return the
                        // same list each time.
                        recipients = new String[room.getEmailsWithoutMe(getApplicationContext()).size()];
                        for (int i = 0; i < room.getEmailsWithoutMe(getApplicationContext()).size(); i++) {
                            recipients[i] = (String) room.getEmailsWithoutMe(getApplicationContext()).get(i);
                        }
                        subject = room.getName();
                    }

                    // When set, every message matched by the room or first-recipient query is
                    // resent in one mail instead of just this one; if the query finds nothing,
                    // sourceItems stays empty and the final UI update is skipped.
                    if (unrecibedMessages) {
                        String query = (message.getRoomId() != 0) ? MainActivity.buildRoomMessagesQuery(message.getRoomId()) :
                                MainActivity.buildEmailSendQuery(recipients[0]);
                        List<ChatMessage> mensajes = ChatMessage.findWithQuery(ChatMessage.class, query);
                        if (mensajes != null && mensajes.size() > 0)
                            sourceItems.addAll(mensajes);
                    } else
                        sourceItems.add(message);

                    // Acknowledgements go only into one-to-one mails to a single recipient that is
                    // not the fixed support address; the pending messages found are listed in the
                    // body and confirmed after a send without error.
                    if (confirmMessages && message.getRoomId() == 0 && recipients.length == 1
                            && !recipients[0].contains("soporte@chatapp.example"))
                        targetItems.addAll(ChatMessage.findWithQuery(ChatMessage.class,
                                MainActivity.buildEmailPendingQuery(recipients[0])));

                    // The false argument leaves out the ping marker line; the typing marker
                    // depends on the ISTYPING extra.
                    String emailBody = buildConversationBody(sourceItems, targetItems, false, isTyping, msgDirection,
                            message.getRoom(), store.isSeenMessage());
                    // Accounts that are not Nauta send through GmailManager, and only with
                    // premium. The return leaves completion to sendCallback, which runs after this
                    // method has ended.
                    if (!store.isNautaAccount()) {
                        if (store.hasPremium()) {
                            GmailManager mailManager = new GmailManager();
                            mailManager.store = store;
                            mailManager.context = getApplicationContext();
                            mailManager.sourceItems = sourceItems;
                            mailManager.targetItems = targetItems;
                            // The In-Reply-To id comes from the first recipient and this account,
                            // so mails to the same contact share one thread id.
                            String inReplyTo = Auth.buildMessageId(recipients[0], store.getEmail());
                            mailManager.sendEmail(subject, recipients, store.getEmail(), store.getDisplayName(), emailBody, inReplyTo, "", sendCallback);
                            return;
                        } else {
                            Log.d(TAG, "account no suscribed");
                            // The break reaches the common end, which logs, may notify, and marks
                            // sourceItems failed with this message.
                            sendResult = new SendResult(new Exception("Tu suscripción de SIJÚ o tu tiempo de prueba ha vencido"), 0);
                            break;
                        }
                    }
                    // Up to three tries, retrying only while the send fails
                    int attempt = 0;
                    // The first try always runs; further tries run only while the last result has
                    // an exception, three at most. Fail, fail, succeed makes three calls and keeps
                    // the success; three failures keep the last exception.
                    while (attempt < 3 && (sendResult.exception != null || attempt == 0)) {
                        attempts++;
                        sendResult = sendEmail(getApplicationContext(), store, recipients, emailBody, "", subject, "");
                        attempt++;
                    }
                    break;
                } else
                    Log.d(TAG, "No Quedan mensajes pendientes");
                // Reached when push handled the message or the address is push-only, so nothing
                // further is reported here.
                return;

            case "com.elvotra.siju.actions.send_file_message":

                String asunto = "";
                // This path ignores UNRECIBED_MESSAGES and sends exactly the one message with its
                // attachment.
                boolean confirmarMensajes = intent.getBooleanExtra("CONFIRM_MESSAGES", false);
                if (message == null) return;
                String[] destinatarios;
                if (message.getRoomId( ) == 0) {
                    destinatarios = new String[1];
                    destinatarios[0] = (message.email.equals("user1@chatapp.example")) ? "user1@relay.example" : message.email;
                    destinatarios[0] = (message.email.equals("soporte@chatapp.example")) ? "helpdesk@mail.example" : destinatarios[0];
                    // Unlike the text path, pending acknowledgements are added here whenever
                    // CONFIRM_MESSAGES is set for a one-to-one chat.
                    if (confirmarMensajes) {

                        targetItems.addAll(ChatMessage.findWithQuery(ChatMessage.class,
                                MainActivity.buildEmailPendingQuery(destinatarios[0])));
                    }
                } else {
                    ChatRoom room = ChatRoom.findById(ChatRoom.class, message.getRoomId());
                    if (room == null) return;
                    destinatarios = new String[room.getEmailsWithoutMe(getApplicationContext()).size()];
                    for (int i = 0; i < room.getEmailsWithoutMe(getApplicationContext()).size(); i++) {
                        destinatarios[i] = (String) room.getEmailsWithoutMe(getApplicationContext()).get(i);
                    }
                    asunto = room.getName();
                }
                sourceItems.add(message);
                int msgDirection = (message.getRoom() == null) ? 2 : 3;
                // The body is built before the connectivity check; the offline break below keeps
                // the message in sourceItems so it is marked failed.
                String cuerpoMensaje = buildMessageBody(message, targetItems, msgDirection,
                        message.getRoom(), false, false, store.isSeenMessage());
                String pathAttachment = message.attachmentPath;
                if (!ActionModeHelper.isConnected(getApplicationContext())) {
                    sendResult = new SendResult(new Exception("Parece que no tienes conexión"), 0);
                    break;
                }

                // This path checks isSuscribed, where the text path checks hasPremium, before
                // handing the send to GmailManager and returning.
                if (!store.isNautaAccount()) {
                    if (store.isSuscribed()) {
                        GmailManager gmail = new GmailManager();
                        gmail.store = store;
                        gmail.context = getApplicationContext();
                        gmail.sourceItems = sourceItems;
                        gmail.targetItems = targetItems;
                        String replyTo = Auth.buildMessageId(destinatarios[0], store.getEmail());
                        gmail.sendEmail(asunto, destinatarios, store.getEmail(), store.getDisplayName(), cuerpoMensaje, replyTo, pathAttachment, sendCallback);
                        return;
                    } else {
                        Log.d(TAG, "account no suscribed");
                        sendResult = new SendResult(new Exception("Tu suscripción de SIJÚ o tu tiempo de prueba ha vencido"), 0);
                    }
                }

                // Same three-try loop as the text path; with an attachment each try uses the
                // 60-second timeouts set in sendEmail.
                int fileAttempt = 0;
                while (fileAttempt < 3 && (sendResult.exception != null || fileAttempt == 0)) {
                    attempts++;
                    sendResult = sendEmail(getApplicationContext(), store, destinatarios, cuerpoMensaje, pathAttachment, asunto, "");
                    fileAttempt++;
                }
                break;

            // Both last-seen actions share one body; only the ack flag and the check below differ.
            case "com.elvotra.siju.actions.send_last_seen":
            case "com.elvotra.siju.actions.send_last_seen_response":
                String emailAddress = intent.getStringExtra("EMAIL");
                // DATE defaults to 0 when the extra is missing.
                Long timeLastSeen = intent.getLongExtra("DATE", 0);
                // Counts stored messages for that address whose type is not 9; a plain last-seen
                // mail goes only to contacts with at least one, while a response is always sent.
                long sentMessages = ChatMessage.count(ChatMessage.class, "email = ? AND type != ?", new String[]{emailAddress, String.valueOf(9)});
                if (sentMessages > 0 || action.equals("com.elvotra.siju.actions.send_last_seen_response"))
                    sendLastSeenMail(emailAddress, store, timeLastSeen, action.equals("com.elvotra.siju.actions.send_last_seen_response"));
                break;
            default:
                break;
        }

        // Confirmation flags are set only when no exception was recorded, which includes the
        // code-2 paths that sent nothing.
        if (targetItems.size() > 0 && sendResult.exception == null)
            MessagingController.getInstance(this, store).updateConfirmedFlags(targetItems);

        if (sendResult.exception != null)
            new ContactSyncer().logError(getApplicationContext(), String.valueOf(sendResult));

        // Skipped when the user turned off error notifications; the first source message, or null
        // when none, tells the notification which chat it concerns.
        if (sendResult.exception != null && !action.equals("com.elvotra.siju.actions.send_confirmations") && store.isNotificationErrorChats()) {
            NotificationChannelManager.create(this).sendNotificationWithText(store, sourceItems.size() > 0 ? sourceItems.get(0) : null,
                    sendResult.exception.getMessage());

            // Toast needs the main thread, so the result is copied to a final local for the lambda
            // and posted to the main looper.
            final SendResult failedResult = sendResult;
            new Handler(Looper.getMainLooper()).post(() -> showSendFailure(failedResult));

        }

        // Passes the final result to the stored messages and UI; nothing is reported when no
        // outgoing message was collected.
        if (sourceItems.size() > 0)
            MainActivity.updateSendMessages(getApplicationContext(), sourceItems, sendResult);

    }

    /**
     * One static listener serves every GmailManager send; it gets context, settings and both lists
     * back from the manager, so it does not depend on this service instance, which may already be
     * gone.
     */
    private static final GmailListener sendCallback = new GmailListener() {
        @Override
        public void onEmailSent(final Context context, AppSettings store, List<ChatMessage> sourceItems, List<ChatMessage> targetItems) {

            // On success the acknowledged messages are confirmed and the sent ones marked with
            // code 1.
            if (targetItems.size() > 0)
                MessagingController.getInstance(context, store).updateConfirmedFlags(targetItems);

            MainActivity.updateSendMessages(context, sourceItems, new SendResult(null, 1));

        }

        @Override
        public void onEmailFailed(final Context context, final AppSettings account, List<ChatMessage> sourceItems, List<ChatMessage> targetItems, final Exception exception) {

            // In this callback the acknowledged messages are confirmed even when the send failed,
            // unlike the end of onHandleIntent.
            if (targetItems.size() > 0)
                MessagingController.getInstance(context, account).updateConfirmedFlags(targetItems);

            new ContactSyncer().logError(context, String.valueOf(exception));
            // With no outgoing messages the failure is only logged.
            if (sourceItems.size() > 0) {
                if (account.isNotificationErrorChats())
                    NotificationChannelManager.create(context).sendNotificationWithText(account, sourceItems.get(0),
                            exception.getMessage());

                MainActivity.updateSendMessages(context, sourceItems, new SendResult(exception, 0));
            }
        }
    };

    /**
     * Tells a contact this account's state and profile photo name by upstream push, optionally
     * with the current time, and mirrors the time over SMTP. Addresses of other domains are
     * ignored, and a contact queried or seen within the window of 5 checked by ChatUtils.isRecent
     * is skipped.
     */
    public static void sendContactState(Context context, User contact, AppSettings store) {
        Long timeMillis = System.currentTimeMillis();
        if (!contact.email.contains("@gmail.com") && !contact.email.contains("@nauta.cu"))
            return;

        if (ChatUtils.isRecent(User.getLastQ(contact.email), 5) ||
                ChatUtils.isRecent(User.getLastView(contact.email), 5))
            return;

        // A Nauta account without internet cannot push, so when last-time view is on only the SMTP
        // last-seen mail is queued and the query time stored.
        if (AppSettings.getInstance(context).isNautaAccount()
                && !AppSettings.getInstance(context).isInternet() && store.isLastTimeView()) {
            MessageSendService.sendSMTPLastSeen(context, contact.email, timeMillis, false);
            User.setLastQ(context, contact.email, timeMillis);
            return;
        }

        String profileMask = contact.getPictureProfilePath();
        // Takes the nine characters that precede the last three of the path; a 21-character path
        // yields characters 9 to 17. Paths of 15 characters or fewer send the literal text null.
        String photoName = (profileMask.length() > 15) ? profileMask.substring(profileMask.length() - 12, profileMask.length() - 3) :
                "null";
        Log.d(TAG, " CONTACT_STATE pictureName " + photoName);
        // The push message id is derived from the current time and this account's email.
        String deviceID = MainActivity.generateRandomId(timeMillis, store.getEmail());
        FirebaseMessaging mFirebaseMessaging = FirebaseMessaging.getInstance();
        // The timeDate field carries the time only when last-time view is on; otherwise it sends
        // 0.
        RemoteMessage message = new RemoteMessage.Builder("YOUR_SENDER_ID@gcm.googleapis.com")
                .setMessageId(deviceID)
                .addData("type", "userState")
                .addData("userTo", contact.email)
                .addData("userFrom", store.getEmail())
                .addData("timeDate", store.isLastTimeView() ? String.valueOf(timeMillis) : "0")
                .addData("photo", photoName)
                .build();
        mFirebaseMessaging.send(message);
        // With last-time view on, the time also goes by SMTP and the query time is stored so the
        // recent check above can skip repeats.
        if (store.isLastTimeView()) {
            MessageSendService.sendSMTPLastSeen(context, contact.email, timeMillis, false);
            User.setLastQ(context, contact.email, timeMillis);
        }

        Log.d(TAG, "sendAscendStateLastSeen " + message.getData().toString());
    }

    public static void sendSeenConfirmation(Context context, ChatMessage item) {
        // Seen receipts go only by push, and only for one-to-one chats with the seen setting on; a
        // Nauta account without internet sends nothing.
        if (AppSettings.getInstance(context).isNautaAccount()
                && !AppSettings.getInstance(context).isInternet())
            return;

        if (item.roomID != 0)
            return;

        if (!AppSettings.getInstance(context).isSeenMessage())
            return;

        Long timeMillis = System.currentTimeMillis();
        // The receipt names the seen message by idUnique so the sender can match it.
        String deviceID = MainActivity.generateRandomId(timeMillis, AppSettings.getInstance(context).getEmail());
        FirebaseMessaging mFirebaseMessaging = FirebaseMessaging.getInstance();
        RemoteMessage message = new RemoteMessage.Builder("YOUR_SENDER_ID@gcm.googleapis.com")
                .setMessageId(deviceID)

                .addData("type", "seenMessage")
                .addData("userTo", item.email)
                .addData("userFrom", AppSettings.getInstance(context).getEmail())
                .addData("messageUnique", item.idUnique)
                .addData("timeDate", String.valueOf(timeMillis))
                .build();
        Log.d("sendConfirmationSeen", "sendConfirmationSeen " + item.idUnique);
        mFirebaseMessaging.send(message);

    }

    public static void startFileMessage(Context context, final ChatMessage item, int
                                                direction, String[] contacts) {
        // Starts the file-send path with UNRECIBED_MESSAGES false; CONFIRM_MESSAGES is not set, so
        // the service reads it as false.
        Intent intent = new Intent(context, MessageSendService.class);

        intent.setAction("com.elvotra.siju.actions.send_file_message");
        intent.putExtra("UNRECIBED_MESSAGES", false);
        intent.putExtra("MESSAGE", item);
        context.startService(intent);
    }

    public static void startTextMessage(AppSettings store, Context context, final ChatMessage item, boolean
            sendUnrecibedMessages, boolean confirmMessages) {
        Log.d(TAG, "sendTextMessage state" + item.state);
        Intent intent = new Intent(context, MessageSendService.class);
        intent.putExtra("MESSAGE", item);
        // The typing state is read now, when the intent is built, not when the service later
        // sends.
        boolean isTyping = MessagingController.getInstance(context, store).isTyping(item);

        // Types 1, 17, 5 and 9 take the text path; any other type is sent as a file message, and
        // resending unreceived messages is forced off for it.
        if (item.type == 1 || item.type == 17
                || item.type == 5 || item.type == 9) {
            intent.setAction("com.elvotra.siju.actions.send_text_message");
        } else {
            intent.setAction("com.elvotra.siju.actions.send_file_message");
            sendUnrecibedMessages = false;
        }

        intent.putExtra("UNRECIBED_MESSAGES", sendUnrecibedMessages);
        intent.putExtra("CONFIRM_MESSAGES", confirmMessages);
        intent.putExtra("ISTYPING", isTyping);

        context.startService(intent);
    }

    /**
     * Queues a last-seen mail to a contact in either supported domain; ack picks the response
     * action, which skips the message-count check in onHandleIntent.
     */
    public static void sendSMTPLastSeen(Context context, String emailAddress, Long timeLastSeen, boolean ack) {
        if (!emailAddress.contains("@gmail.com") && !emailAddress.contains("@nauta.cu"))
            return;
        Log.d(TAG, "sendSMTPLastSeen response " + ack);
        Intent intent = new Intent(context, MessageSendService.class);
        intent.putExtra("EMAIL", emailAddress);
        intent.putExtra("DATE", timeLastSeen);
        intent.setAction(ack ? "com.elvotra.siju.actions.send_last_seen_response" :
                "com.elvotra.siju.actions.send_last_seen");
        context.startService(intent);
    }

    /**
     * Returns false to mean the caller should fall back to email. Push needs a one-to-one message
     * of type 1, 5 or 17 to a supported domain, internet on Nauta accounts, and Nauta or premium
     * for addresses outside the app's own domain.
     */
    public static boolean sendPushMessage(Context context, ChatMessage item, AppSettings store) {

        if (item == null)
            return false;

        if (!(item.email.contains("@gmail.com") || item.email.contains("@nauta.cu") || item.email.contains("@chatapp.example")))
            return false;

        if (AppSettings.getInstance(context).isNautaAccount()
                && !AppSettings.getInstance(context).isInternet())
            return false;

        if (!item.email.contains("@chatapp.example") && !((AppSettings.getInstance(context).isNautaAccount())
                || AppSettings.getInstance(context).hasPremium()))
            return false;

        if (item.roomID != 0)
            return false;

        if (item.type != 1
                && item.type != 5
                && item.type != 17)
            return false;

        ChatMessage dbItem = ChatMessage.findById(ChatMessage.class, item.getId());
        // A stored copy in state 4 or 5 is not pushed again and counts as handled.
        if (dbItem != null && (dbItem.state == 4
                || dbItem.state == 5))
            return true;

        String email = store.getEmail();
        // One account address sends under a different sender address in the push.
        if (store.getEmail().equals("helpdesk@mail.example"))
            email = "soporte@chatapp.example";

        Log.d(TAG, "sendAscendMessage " + item.idUnique + " from " + email);
        FirebaseMessaging mFirebaseMessaging = FirebaseMessaging.getInstance();
        // A TTL of 0 asks Firebase to deliver immediately or drop the message rather than store
        // it.
        RemoteMessage message = new RemoteMessage.Builder("YOUR_SENDER_ID@gcm.googleapis.com")
                .setMessageId(item.idUnique)
                .addData("messageText", item.message)
                .addData("messageUnique", item.idUnique)
                .addData("userTo", item.email)
                .addData("type", "new_message")
                .addData("userFrom", email)
                .addData("messageType", String.valueOf(item.type))
                .addData("userFromName", store.getDisplayName())
                .addData("quotedMessage", item.getUniqueQuotedMessage())
                .addData("background", item.valueJson)
                .setTtl(0)
                .build();
        mFirebaseMessaging.send(message);

        // Non-Nauta senders writing to a Nauta address request an SMS for that contact while fewer
        // than 3 have been sent and the contact is not already in the sent list.
        if (!store.isNautaAccount() && store.getCantSmsSend() < 3
                && item.email.contains("@nauta.cu")
                && !store.getSmsSent().contains(item.email))
            requestSmsCode(context, store, item.email);

        // The message is saved in state 1 and broadcast so open screens refresh it.
        item.state = 1;
        item.save();
        Intent changeState = new Intent();
        changeState.setAction("com.elvotra.siju.actions.update_message");
        changeState.putExtra(IntentKeys.ExtraKeys.messageKey, item);
        context.sendBroadcast(changeState);
        try {
            // Waits three seconds on the worker thread before querying what is still pending for
            // this contact; the push counts as enough only if that query returns nothing.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        List<ChatMessage> pendingConfirmations = ChatMessage.findWithQuery(ChatMessage.class,
                MainActivity.buildEmailSendQuery(item.email));

        return pendingConfirmations == null || pendingConfirmations.size() <= 0;
    }

    /**
     * The instance token is fetched asynchronously; the request itself happens in handleInstanceId
     * once the task completes.
     */
    static void requestSmsCode(Context context, AppSettings store, final String remoteUser) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener((OnCompleteListener<InstanceIdResult>) task -> {
                    handleInstanceId(context, store, remoteUser, task);
                });
    }

    private static void handleInstanceId(Context context, AppSettings store, final String remoteUser, Task task) {
        // Posts a JSON body with this account, the device token and the contact to the sendSms
        // endpoint; OkHttp's enqueue runs the callback on its own thread, so this method returns
        // at once.
        if (task.isSuccessful() && task.getResult() != null) {
            String deviceToken = ((InstanceIdResult) task.getResult()).getToken();
            String json = JsonRequests.userLookupJson(store.getEmail(), deviceToken, remoteUser);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder()
                    .url("https://api.chatapp.example:8081/Clientes.svc/sendSms")
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String strRes = response.body().string();
                        Log.d(TAG, strRes);
                        org.json.JSONObject jObject = new org.json.JSONObject(strRes);
                        // Dispatches on sendSmsResult.message: ok records the SMS, quotaExceeded
                        // and notNewUser reset the counter, existUser adds the contact to the sent
                        // list, and any other value changes nothing.
                        if (strRes.contains("sendSmsResult")) {
                            org.json.JSONObject statusObject = jObject.getJSONObject("sendSmsResult");
                            if (statusObject.getString("message").equals("ok")) {
                                AppSettings.getInstance(context).recordSmsSent(context, remoteUser);
                            } else if (statusObject.getString("message").equals("quotaExceeded")) {
                                AppSettings.getInstance(context).resetCantSmsSend(context);
                            } else if (statusObject.getString("message").equals("existUser")) {
                                AppSettings.getInstance(context).addSmsSent(context, remoteUser);
                            } else if (statusObject.getString("message").equals("notNewUser")) {
                                AppSettings.getInstance(context).resetCantSmsSend(context);
                            }
                        }
                    } catch (IOException | org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            //Handle failure
            Log.w(TAG, "getInstanceId failed", task.getException());
            // Without a token no request is made; the broadcast lets the UI report the Google Play
            // failure.
            Intent intent = new Intent();
            intent.setAction("com.elvotra.siju.actions.google_play_error");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Reads the exception message, so it is only called with failed results, posted to the main
     * thread from onHandleIntent.
     */
    private void showSendFailure(SendResult sendResult) {
        Toast.makeText(getApplicationContext(), getString(R.string.send_failed_reason, sendResult.exception.getMessage()), Toast.LENGTH_LONG).show();
    }

    /**
     * Sends one plain-text last-seen mail over SMTP. Nauta accounts authenticate with their stored
     * password through the session; others pass the token from SijuApplication's auth as the
     * password to Transport.send. Any exception is printed and dropped, with no retry and no
     * result.
     */
    private void sendLastSeenMail(String emailAddress, AppSettings store, Long timeLastSeen, boolean ack) {
        String senderID = Auth.buildMessageId(emailAddress, store.getEmail());
        String cuerpoMensaje = buildLastSeenBody(emailAddress, ack, timeLastSeen);
        try {
            Properties props = store.buildSmtpProperties();
            Session mailSession;
            if (store.getEmail().contains("@nauta.cu")) {
                mailSession = Session.getInstance(props,
                        new Authenticator() {
                            @Override
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(store.getEmail(), store.getPassword());
                            }
                        });
            } else {
                mailSession = Session.getInstance(props);
            }
            mailSession.setDebug(false);
            MimeMessage msg = new MimeMessage(mailSession);
            InternetAddress internetAddress = new InternetAddress(store.getEmail(), store.getDisplayName());

            msg.setFrom(internetAddress);
            String subject = "";
            msg.setSubject(subject);
            // References carries the thread id in angle brackets, In-Reply-To carries it bare.
            msg.setHeader("References", "<" + senderID + ">");
            msg.setHeader("In-Reply-To", senderID);
            InternetAddress[] destinatarios = new InternetAddress[1];
            destinatarios[0] = new InternetAddress(emailAddress);

            msg.setRecipients(MimeMessage.RecipientType.TO, destinatarios);
            msg.setSentDate(new Date());
            msg.setHeader("X-Mailer", "SIJU");
            msg.setContent(cuerpoMensaje, "text/plain; charset=utf-8");

            if (store.getEmail().contains("@nauta.cu")) {
                Transport.send(msg);
            } else {
                String token = SijuApplication.getInstance().auth.getToken();
                Transport.send(msg, store.getEmail(), token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and sends one mail, returning code 1 with the Message-ID or code 0 with the
     * exception. destinos must hold at least one entry because the thread id and References lookup
     * use destinos[0].
     */
    private SendResult sendEmail(Context context, final AppSettings store, String[]
            destinos, String cuerpoMensaje, String rutaAdjunto, String subject, String msgId) {
        String senderID = Auth.buildMessageId(destinos[0], store.getEmail());
        InternetAddress[] dest = new InternetAddress[destinos.length];
        // An address that fails to parse is printed and leaves a null slot in dest.
        for (int x = 0; x < destinos.length; x++)
            try {
                dest[x] = new InternetAddress(destinos[x]);
            } catch (AddressException e) {
                e.printStackTrace();
            }

        // Text mails get 20 seconds and mails with an attachment 60 seconds, used for both the
        // connect and the read timeout.
        int timeout = (rutaAdjunto.isEmpty() ? 20000 : 60000);
        try {

            Properties props = store.buildSmtpProperties();
            props.put("mail.smtp.timeout", String.valueOf(timeout));
            props.put("mail.smtp.connectiontimeout", String.valueOf(timeout));

            Session mailSession;
            if (store.getEmail().contains("@nauta.cu")) {
                mailSession = Session.getInstance(props,
                        new Authenticator() {
                            @Override
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(store.getEmail(), store.getPassword());
                            }
                        });
            } else {
                mailSession = Session.getInstance(props);
            }
            mailSession.setDebug(false);
            MimeMessage msg = new MimeMessage(mailSession);
            InternetAddress internetAddress = new InternetAddress(store.getEmail(), store.getDisplayName());
            InternetAddress[] from = new InternetAddress[]{internetAddress};

            msg.setFrom(internetAddress);

            // An empty subject leaves the header unset; group mails carry the room name.
            if (!subject.isEmpty())
                msg.setSubject(subject);

            // References is set only when the last stored Message-ID for the first recipient
            // exists and contains an @.
            String references = ChatMessage.getLastMessageID(destinos[0]);
            if (references != null && references.contains("@"))
                msg.setHeader("References", references);
            msg.setHeader("In-Reply-To", senderID);

            msg.setRecipients(MimeMessage.RecipientType.TO, dest);
            msg.setSentDate(new Date());
            msg.setHeader("X-Mailer", "SIJU");
            msg.saveChanges();
            // An empty path sends the body as plain text; otherwise a multipart holds the text
            // part and the file as a base64 application/octet-stream part.
            if (rutaAdjunto.isEmpty())
                msg.setContent(cuerpoMensaje, "text/plain; charset=utf-8");
            else {
                BodyPart messageBodyPart = new MimeBodyPart();
                Multipart multipart = new MimeMultipart();
                messageBodyPart.setText(cuerpoMensaje);
                multipart.addBodyPart(messageBodyPart);
                MimeBodyPart attachmentPart = new MimeBodyPart();
                attachmentPart.attachFile(new File(rutaAdjunto), "application/octet-stream", "base64");
                multipart.addBodyPart(attachmentPart);
                msg.setContent(multipart);
            }

            // Same authentication split as sendLastSeenMail: session password for Nauta, token for
            // other accounts.
            if (store.getEmail().contains("@nauta.cu")) {
                Transport.send(msg);
            } else {
                String token = SijuApplication.getInstance().auth.getToken();
                Transport.send(msg, store.getEmail(), token);
            }
            return new SendResult(null, 1, msg.getMessageID());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, from properties to transport, becomes code 0 so the retry loops in
            // onHandleIntent try again.
            return new SendResult(e, 0);
        }
    }

    private String buildLastSeenBody(String destination, Boolean ack, Long timestamp) {

        // The timestamp is wrapped with a fixed -0000 suffix; ack picks the arrow. Time 1000 with
        // ack false gives "[1000-0000] -->" then a "[.]" line, plus the footer line for Gmail
        // addresses.
        String ret = "[" + timestamp + "-0000]" + ((ack) ? " <--" : " -->") + "\n";
        ret += "[.]\n";

        if (destination.contains("@gmail.com"))
            ret += "Enviado desde SIJU\r\n";
        return ret;
    }

    /**
     * Encodes the outgoing messages, room tags, acknowledgements and markers as one line each. A
     * message with idUnique a1, text hi and no quote gives "[a1] -->--hi--"; a quoted one appends
     * a colon and the quoted id.
     */
    private String buildConversationBody(List<ChatMessage> items, List<ChatMessage> pendings,
                                         Boolean isPing, Boolean typing, int direction, ChatRoom room, boolean sendSeenMessage) {
        String ret = "";
        String pend = "", id = "", n;

        for (ChatMessage min : items) {
            // Type 17 messages are written as their JSON form instead of the arrow format.
            if (min.type == 17) {
                ret += JsonRequests.messageV2Json(min) + "\n";
                continue;
            }

            id = "[" + min.idUnique + "]";
            n = min.getUniqueQuotedMessage().isEmpty() ? "" : ":" + min.getUniqueQuotedMessage();
            String message = min.message + "--";
            ret += id + " -->--" + message + n + "\n";
        }

        // Group mails add the room code in single braces and the admin in double braces.
        if (room != null) {
            ret += "{" + room.getCodeUnique() + "} -->--" + "\n";
            ret += "{{" + room.getAdmin() + "}} -->--" + "\n";
        }

        // Acknowledgement lines go only into one-to-one mails: "[b2] --<--", with a trailing "<--"
        // when that message is in state 5 and seen receipts are on.
        if (pendings.size() > 0 && room == null) {
            for (int i = 0; i < pendings.size(); i++) {
                ChatMessage min = pendings.get(i);
                id = "[" + min.idUnique + "]" + " --<--";
                String state = (min.state == 5) && sendSeenMessage ? "<--" : "";
                pend += id + state + "\n";
            }
            ret += pend;
        }
        if (isPing)
            ret += "[.]\n";
        if (typing)
            ret += "[:]\n";

        // The footer is added when the first outgoing or first pending message is to a non-Nauta
        // address, or the first outgoing one belongs to a room.
        if ((items.size() > 0 && !items.get(0).email.contains("@nauta.cu"))
                || (pendings.size() > 0 && !pendings.get(0).email.contains("@nauta.cu")) || (items.size() > 0 && items.get(0).roomID != 0))
            ret += "Enviado desde SIJU\r\n";

        return ret;
    }

    /**
     * Single-message form of buildConversationBody used for file messages; it puts a blank line
     * before the footer.
     */
    private String buildMessageBody(ChatMessage item, List<ChatMessage> pendings,
                                    int direction, ChatRoom room, boolean isPing, boolean typing, boolean sendSeenMessage) {
        List<ChatMessage> items = new ArrayList<ChatMessage>();
        items.add(item);
        String message, id = "", pend = "", ret, n;
        message = (item.type == 2 ? new StringBuilder(item.message).toString() : new StringBuilder(item.message))
                .toString() + "--";
        // Type 14 gets two spaces before the arrow instead of one.
        id = "[" + item.idUnique + "]" + ((item.type == 14) ? "  -->--" : " -->--");
        n = item.getUniqueQuotedMessage().isEmpty() ? "" : ":" + item.getUniqueQuotedMessage();
        ret = id + message + n + "\n";

        if (room != null) {
            ret += "{" + room.getCodeUnique() + "} -->--" + "\n";
            ret += "{{" + room.getAdmin() + "}} -->--" + "\n";
        }
        if (pendings.size() > 0 && room == null) {
            for (int i = 0; i < pendings.size(); i++) {
                ChatMessage min = pendings.get(i);
                id = "[" + min.idUnique + "]" + " --<--";
                String state = (min.state == 5) && sendSeenMessage ? "<--" : "";
                pend += id + state + "\n";
            }
            ret += pend;
            // Here the ping and typing markers are added only inside the one-to-one
            // acknowledgement block, and only when there are pending messages.
            if (isPing)
                ret += "[.]\n";
            if (typing)
                ret += "[:]\n";
        }

        if ((items.size() > 0 && !items.get(0).email.contains("@nauta.cu"))
                || (pendings.size() > 0 && !pendings.get(0).email.contains("@nauta.cu")) || (items.size() > 0 && items.get(0).roomID != 0))
            ret += "\nEnviado desde SIJU\n";

        return ret;
    }
}
