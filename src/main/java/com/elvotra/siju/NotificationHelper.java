/*
 * Builds and posts the app's Android notifications: per-chat message notifications bundled under a
 * group summary, a user-online alert, a new-emails inbox list and send-error alerts, plus cancel
 * calls for them. Each fixed notification id is also the one its cancel method uses, and posting
 * again under an id replaces the earlier notification. Chat ids come from hashing the room id or
 * sender email into 0-9999 and double as PendingIntent request codes, so each chat keeps its own
 * intents. Sound, vibration and light come from the account settings through the channel manager's
 * configureNotification.
 */
package com.elvotra.siju;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.FileInputStream;
import java.util.List;

import javax.mail.internet.InternetAddress;

public class NotificationHelper {

    /**
     * Every chat notification and the summary posted under id 0 carry this key, so Android bundles
     * them together.
     */
    String groupKey = "com.elvotra.siju.new_chats";
    private final NotificationChannelManager sender;
    private Context context;
    private int notificationCount = 0;

    public NotificationHelper(final NotificationChannelManager sender, Context context) {
        this.sender = sender;
        this.context = context;
    }

    /**
     * Hashes the decimal text of the room id and folds it into 0-9999. Example: room 42 gives
     * "42".hashCode() = 1662, so id 1662. Different rooms can collide and then share one
     * notification and its intents.
     */
    private int hashId(long roomId) {

        if(TextUtils.isEmpty(String.valueOf(roomId))){
            return 0;
        }

        int hash = Math.abs(String.valueOf(roomId).hashCode());

        return hash % 10000;
    }

    /**
     * Applies the same folding to an email address. A null or empty address maps to 0, the same id
     * the group summary is posted under.
     */
    private int hashIdOf(String email) {

        if(TextUtils.isEmpty(email)){
            return 0;
        }

        int hash = Math.abs(email.hashCode());

        return hash % 10000;
    }

    /**
     * The intent here equals the one from createDefaultIntent and both use request code 0, so they
     * share one PendingIntent and FLAG_CANCEL_CURRENT cancels whichever was created earlier.
     */
    private PendingIntent createMainIntent(final AppSettings account, int id) {
        Intent intent = new Intent(context, SubscriptionActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the quick-reply broadcast only on API 24 and up, returning null below that.
     * FLAG_MUTABLE is required so the system can add the typed RemoteInput text to the intent.
     */
    private PendingIntent createReplyIntent(final AppSettings account, int id, ChatMessage chatMessage){
        Log.d("NotificationHelper", "createReplyIntent "+chatMessage.getId());

        if (android.os.Build.VERSION.SDK_INT >= 24) {
            Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
            intent.setAction("REPLY_ACTION");
            intent.putExtra("NOTIFICATION_ID", id);
            intent.putExtra("KEY_MESSAGE_ID", chatMessage.getId());
            // The request code is the notification id, so each chat keeps its own PendingIntent
            // and FLAG_UPDATE_CURRENT rewrites only that chat's extras with its latest message.
            return PendingIntent.getBroadcast(
                    context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        
        return null;
    }

    /**
     * param is the email for a direct chat or the room id text for a group, and isGroup tells
     * ChatActivity which one it is. Because id is the request code, FLAG_CANCEL_CURRENT replaces
     * only this chat's pending intent.
     */
    private PendingIntent createChatIntent(final AppSettings account, int id, String param, Boolean isGroup) {

        Log.d("NotificationHelper", "createViewChatsPendingIntent ");

        Intent intent = ChatActivity.createIntent(context, param, isGroup, "", null, "");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Log.d("NotificationHelper", "createViewChatsPendingIntent ");

        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Exactly one email opens its detail screen by id; any other count, zero included, opens
     * SplashActivity.
     */
    private PendingIntent createEmailsIntent(final AppSettings account, int id,
            List<EmailMessage> emails) {
        Intent intent;

        if (emails.size() == 1) {
            intent = new Intent(context, EmailDetailActivity.class);
            intent.setAction("com.elvotra.siju.actions.view_email");
            intent.putExtra("EMAIL_SELECT", emails.get(0).getId());
        } else {
            intent = new Intent(context, SplashActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationManagerCompat getManager() {
        return sender.getNotificationManager();
    }


    /**
     * Falls back to the localized no-subject string when the header is null or empty.
     */
    private String getSubject(EmailMessage email) {
        String subject = email.getheader();
        if (!TextUtils.isEmpty(subject)) {
            return subject;
        } else {
            return context.getString(R.string.general_no_subject);
        }
    }

    /**
     * Uses the first From address unless it is one of the account's own, in which case the first
     * To address goes into the message_to_fmt format. Returns null when there are no From
     * addresses, or when an own message has no To.
     */
    private String getSenderName(AppSettings account, EmailMessage email) {
        ContactManager contactManager = ContactManager.getInstance(context);

        boolean hasSender = false;
        // All Senders.
        InternetAddress[] senders = email.getFromInternetAddress();
        if (senders != null && senders.length > 0) {
            hasSender = account.isAccountAddress(senders[0]);
            if(!hasSender){
                if(senders.length>0) {
                    return AddressFormatter.formatAddress(senders[0], contactManager).toString();
                }
            }
        }
        // Otherwise, show TO recipient.
        if (hasSender) {
            InternetAddress[] rcpts = email.getToInternetAddress();
            if ( rcpts != null && rcpts.length > 0) {
                return context.getString(
                        R.string.message_to_fmt, 
                        AddressFormatter.formatAddress(rcpts[0], contactManager).toString());
            }
        }

        return null;
    }

    private PendingIntent createDefaultIntent(final AppSettings account, int id) {
        Intent intent = new Intent(context, SubscriptionActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The builder gets no spans, so the result reads as plain subject text.
     */
    private CharSequence getSpannedSubject(EmailMessage messageInfoHolder) {
        String subject = getSubject(messageInfoHolder);
        SpannableStringBuilder messageList = new SpannableStringBuilder();
        messageList.append(subject);


        return messageList;
    }

    /**
     * Same id that showErrorNotification posts under.
     */
    public void cancelChatErrorNotification(final AppSettings account) {
        getManager().cancel(465029);
    }

    /**
     * Posts or replaces this chat's notification, then the group summary. Direct chats (roomID 0)
     * are keyed on the sender email, group chats on the room id.
     */
    void showMessageNotification(final AppSettings account, final ChatMessage message, int previewLines) {
        // This local shadows the context field with the manager's context for the rest of the
        // method.
        final Context context = sender.getContext();

        if (message == null){
            Log.d("NotificationHelper", "message null");
            return;
        }

        int id = 0;

        if(message.roomID == 0){
            id = hashIdOf(message.email);
        }else{
            id = hashId(message.roomID);
        }

        final PendingIntent replyPendingIntent
                = createReplyIntent(account, id, message);

        final PendingIntent viewChatPendingIntent
                = createChatIntent(account, id, message.roomID == 0 ? message.email : String.valueOf(message.roomID), message.roomID != 0);

        // When this returns true, both notifications show a placeholder instead of previews and
        // get no tap intent.
        boolean inAdminGroup = MessagingController.getInstance(context, account).isRoomMember(message);

        // The sender's contact supplies the avatar, the title of a direct chat, and the name
        // passed to preview building.
        User user = ContactManager.getInstance(context).getUserByEmail(message.email);
        Bitmap avatar = null;

        // Any failure while decoding the avatar, a missing file included, is printed and leaves
        // avatar null.
        try {

            if(user.getBestPictureProfileLocalPath() != null) {
                avatar = BitmapFactory.decodeStream(new FileInputStream(user.avatar));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        Log.d("NotificationHelper", "show notifications");

        String displayName = "";

        if(message.roomID == 0) {
            displayName = user.name;
        }else{
            displayName = message.getRoom().getName();
        }

        // The typed reply is stored under the key QUICK_REPLY in the intent delivered to the reply
        // broadcast.
        RemoteInput remoteInput = new RemoteInput.Builder("QUICK_REPLY")
                .setLabel("Responder")
                    .build();

        NotificationCompat.Action quickReplyAction = new NotificationCompat.Action.Builder(R.drawable.ic_siju_icon_correo_flecharesponder_100px,"Responder" , replyPendingIntent )
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();

        // Uses the same request code id as the reply intent, but a different action, so the two
        // pending intents stay distinct.
        Intent DeleteIntent = new Intent(context, NotificationBroadcastReceiver.class);
        DeleteIntent.setAction("com.elvotra.siju.actions.set_seen");
        DeleteIntent.putExtra(IntentKeys.ExtraKeys.EMAIL, message.email);

        PendingIntent DeletePendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        id,
                        DeleteIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                )
        ;
        NotificationCompat.Action quickMarkReadAction = new NotificationCompat.Action.Builder(/* Icono */ R.drawable.ic_siju_icon_correo_flecharesponder_100px,"Marcar como leído" , DeletePendingIntent ).build();

        CharSequence text = MessagingController.getInstance(context, account)
                .buildPreviewText(message, false, user.name);

        NotificationCompat.Builder messagesNotificationBuilder = new NotificationCompat.Builder(context, "01_new_siju_chats")
                .setSmallIcon(R.drawable.ic_siju)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentTitle(displayName)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setGroup(groupKey);

        // messages holds pending items for this sender only, while messagesTotal counts pending
        // items across all chats for the summary footer.
        List<ChatMessage> messages = MessagingController.getInstance(context,
                AppSettings.getInstance(context)).findPendingForEmail(message.email);

        List messagesTotal = MessagingController.getInstance(context,
                AppSettings.getInstance(context)).findPending();

        if(!inAdminGroup) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // With no pending messages for this email, neither style nor content text is set and
            // only the title shows.
            if (!messages.isEmpty()) {

                // Adds one inbox line per pending message, in the order findPendingForEmail
                // returns them.
                for (int i = 0; i < messages.size(); i++) {
                    final ChatMessage m = messages.get(i);

                    CharSequence timeline = MessagingController.getInstance(context, account)
                            .buildPreviewText(m, false, user.name);

                    inboxStyle.addLine(timeline);
                }

                messagesNotificationBuilder.setStyle(inboxStyle);
                messagesNotificationBuilder.setContentText(text);
            }
        }else{

            messagesNotificationBuilder.setContentText("Contenido Oculto");

        }

        if(!inAdminGroup) {
            messagesNotificationBuilder.setContentIntent(viewChatPendingIntent);
        }

        if(avatar == null) {
            TextDrawable.builder().beginConfig().withBorder(0)
                    .textColor(AppSettings.getInstance(context).isDarkTheme()
                            ? context.getResources().getColor(R.color.black)
                            : context.getResources().getColor(android.R.color.white))
                    .width(100).height(100).endConfig()
                    .buildRound(displayName, AppSettings.getInstance(context).getThemeColor());
        }else{
            messagesNotificationBuilder.setLargeIcon(avatar);
        }

        // Actions are added only on Android N (API 24) and up, the same bound below which
        // createReplyIntent returns null. Mark-as-read is offered only in direct chats.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messagesNotificationBuilder.addAction(quickReplyAction);
            if(message.roomID == 0) {
                messagesNotificationBuilder.addAction(quickMarkReadAction);
            }
        }


        // Applies the account's chat sound, vibration and light settings.
        sender.configureNotification(
                messagesNotificationBuilder,
                account.getChatSound(),
                account.isVibrateChats(),
                account.isLightChats(),
                1, true);


        // Group summary, titled with the latest sender's name. Posting it under id 0 each time
        // replaces the previous summary.
        NotificationCompat.Builder summarygBuilder = new NotificationCompat.Builder(context, "01_new_siju_chats")
                .setContentTitle(user.name)
                .setSmallIcon(R.drawable.ic_siju)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setGroup(groupKey)
                .setGroupSummary(true)
                ;

        sender.configureNotification(
                summarygBuilder,
                account.getChatSound(),
                account.isVibrateChats(),
                account.isLightChats(),
                1, true);

        if (!inAdminGroup) {
            summarygBuilder.setContentIntent(viewChatPendingIntent);
        }

        // If user is available, show his photo
        if(avatar == null) {
            TextDrawable.builder().beginConfig().withBorder(0)
                    .textColor(AppSettings.getInstance(context).isDarkTheme()
                            ? context.getResources().getColor(R.color.black)
                            : context.getResources().getColor(android.R.color.white))
                    .width(100).height(100).endConfig()
                    .buildRound(displayName, AppSettings.getInstance(context).getThemeColor());
        }else{
            summarygBuilder.setLargeIcon(avatar);
        }

        if(!inAdminGroup) {

            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();

            String lastMessage = "";
            if (!messages.isEmpty()) {

                for (int i = 0; i < messages.size(); i++) {
                    final ChatMessage m = messages.get(i);

                    CharSequence timeLine = MessagingController.getInstance(context, account)
                            .buildPreviewText(m, false, user.name);

                    inbox.addLine(timeLine);

                    // lastMessage ends as the preview of the last list entry and becomes the
                    // collapsed summary text.
                    lastMessage = timeLine.toString();
                }

                String footer;
                // The footer counts pending messages across all chats; for example, 3 pending in
                // two chats gives "3 mensajes", and exactly one uses the singular.
                if (messagesTotal.size() == 1) {
                    footer = "1 mensaje";
                } else {
                    footer = messagesTotal.size() + " mensajes";
                }

                inbox.setSummaryText(footer);

                summarygBuilder.setContentText(lastMessage);
                summarygBuilder.setStyle(inbox);
            }


        }else{

            summarygBuilder.setContentText("Contenido Oculto");

        }

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        // The chat notification is posted before the summary, and each replaces any earlier one
        // with the same id.
        notificationManager.notify(id, messagesNotificationBuilder.build());

        notificationManager.notify(
                0,
                summarygBuilder.build()
        );

    }

    /**
     * Failed-send alert for a chat message under id 465029. A null alert falls back to the
     * localized failure title, and a null message leaves the title empty.
     */
    public void showErrorNotification(final AppSettings account,
                                      final ChatMessage message, String alert) {

        final Context context = sender.getContext();


        if (alert == null) {
            alert = context.getString(R.string.notification_bg_send_title_failed);
        }

        String displayName = "";
        if(message != null) {
            displayName = "Error enviando mensaje a " + message.email + ": " + message.message;
        }

        String body = alert;

        final PendingIntent chatsPendingIntent
                = createDefaultIntent(account, 465029);

        // The small icon is a drawable on Lollipop and later, the launcher mipmap before that.
        final NotificationCompat.Builder builder = sender.createBuilder("01_error_siju_chats")
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        R.drawable.siju_icon_denunciar : R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setContentText(body)
                .setContentTitle(displayName)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(chatsPendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Only the error sound plays here; vibration and light are both off.
        sender.configureNotification(
                builder,
                account.getSoundError(),
                false, false,
                1, true);

        getManager().notify(465029, builder.build());
    }

    /**
     * Email send-failure alert under id 465028, cleared by cancelErrorNotification. The body is
     * the exception message, which can be null.
     */
    public void showSendFailure(final AppSettings account, Exception reason) {

        final Context context = sender.getContext();

        String title = context.getString(R.string.notification_bg_send_title_failed);
        String body = reason.getMessage();

        final PendingIntent pending = createMainIntent(account, 465028);

        final NotificationCompat.Builder builder = sender.createBuilder("01_error_siju_chats")
                .setSmallIcon( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        R.drawable.siju_icon_denunciar : R.mipmap.ic_launcher_nauta)
                .setWhen(System.currentTimeMillis())
                .setContentText(body)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Email error sound with vibration off and light on.
        sender.configureNotification(
                builder,
                account.getSoundErrorEmail(),
                false, true,
                1, true);

        getManager().notify(465028, builder.build());
    }

    /**
     * Skipped when that exact chat is open on screen or when the account has online alerts turned
     * off. The id equals the one that contact's direct-chat notification uses, so either one
     * replaces the other.
     */
    public void showOnlineNotification(final AppSettings account, String email) {

        if(ChatActivity.active && ChatActivity.currentEmail != null
                && ChatActivity.currentEmail.equals(email)){
            return;
        }

        if(!account.isNotificationWhenUserOnline()){
            return;
        }

        Log.d("NotificationHelper", "addIsOnlineNotification");

        final Context context = sender.getContext();

        int id = hashIdOf(email);

        // The title is the display name of a fixed contact looked up by address.
        User owner = ContactManager.getInstance(context).getUserByEmail("assistant@chat.example");

        String title = owner.name;
        String body = ContactManager.getInstance(context).getUserByEmail(email).name +" está ahora Online";

        PendingIntent intent = createChatIntent(account, id,  email, false  );

        final NotificationCompat.Builder builder = sender.createBuilder( "01_online_user")
                .setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(body)
                .setShowWhen(true)
        ;

        builder.setContentIntent(intent);

        sender.configureNotification(
                builder,
                account.getChatSound(),
                account.isVibrateChats(),
                account.isLightChats(),
                1, true);


        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        notificationManager.notify(id, builder.build());

    }


    /**
     * One inbox-style notification for a batch of new emails, posted under 465027 and replaced on
     * each call. It is dismissed when tapped.
     */
    public void showNewEmailsNotification(final AppSettings account,
            final List<EmailMessage> messages) {

        int requestCode = 465027;

        final PendingIntent emailsPendingIntent
                = createEmailsIntent(account, requestCode, messages);

        final NotificationCompat.Builder builder = sender.createBuilder("01_new_siju_emails")
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        R.drawable.ic_siju_icon_correo : R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(emailsPendingIntent)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationCompat.InboxStyle multiple_messages_style = new NotificationCompat.InboxStyle();
        // The title counts the batch; for example, 3 emails give "3 nuevos correos electrónicos".
        String title = messages.size() + " nuevos correos electrónicos";

        builder
                .setContentTitle(title)
                ;

        if ( !messages.isEmpty())  {
            for (int i = 0; i < messages.size(); i++) {
                EmailMessage message = messages.get(i);
                String fromAddress = getSenderName(account, message);
                CharSequence subject = getSpannedSubject(message);
                // Each line is sender, a middle dot, then the subject; the concatenation turns the
                // spannable into a plain String.
                subject = fromAddress + " \u00b7 " + subject;
                multiple_messages_style.addLine(subject);
            }
            multiple_messages_style.setSummaryText(messages.size() + " nuevos correos electrónicos");
        }
        builder.setStyle(multiple_messages_style);

        sender.configureNotification(
                builder,
                account.getMailSound(),
                account.isVibrateMail(),
                account.isLightMail(),
                1, true);

        getManager().notify(requestCode, builder.build());
    }

    // 取消邮件错误的通知
    public void cancelErrorNotification(final AppSettings account) {
        // Same id that showSendFailure posts under.
        getManager().cancel(465028);
    }

    public void cancelAllNotifications(final AppSettings account) {
        // Clears every notification of this app: chats, summary, emails and errors alike.
        getManager().cancelAll();
    }

    public void cancelEmailsNotification(final AppSettings account) {
        // Same id that showNewEmailsNotification posts under.
        getManager().cancel(465027);
    }
}
