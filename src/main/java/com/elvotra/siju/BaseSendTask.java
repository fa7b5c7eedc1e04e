/*
 * Base for mails sent in the background. A subclass builds its content on top of createMessage,
 * which sets the sender from AppSettings, the current date and a generated Message-ID. The
 * finished message goes to sendMessage, which queues it through a MessageSendTask whose handler is
 * bound to the main looper. handleError raises the error notification only when the account
 * setting enables it. The three collaborators are fixed at construction and shared by every call.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A mail the account sends without the compose screen: a subclass fills the message that
 * createMessage starts, and sendMessage hands it to the outbox.
 */
public abstract class BaseSendTask {

    protected final Context context;
    protected final MessageIdGenerator messageIdGenerator;
    protected final AppSettings settings;

    protected BaseSendTask(Context context, MessageIdGenerator messageIdGenerator, AppSettings settings) {
        this.context = context;
        this.messageIdGenerator = messageIdGenerator;
        this.settings = settings;
    }

    protected abstract void onActivityResult(int requestCode, Intent data);

    protected abstract void sendMail();

    /** A new mail from the account, dated now, with a Message-ID of its own. */
    protected Message createMessage() throws MessagingException, UnsupportedEncodingException {
        // Each message gets its own Session built from empty Properties.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        // The display name is encoded as UTF-8, so non-ASCII names survive in the From header; an
        // encoding the JVM lacks would surface as UnsupportedEncodingException.
        message.setFrom(new InternetAddress(settings.getEmail(), settings.getDisplayName(), "UTF-8"));
        message.setSentDate(new Date());
        // The Message-ID is generated after From and the date are set, so the generator receives a
        // message that already carries them.
        MessagingController.setMessageId(message, messageIdGenerator.createMessageId(message));
        return message;
    }

    /** Stores the mail and puts it in the outbox (MessageSendTask). */
    protected void sendMessage(Message message) {
        // The handler is bound to the main looper, so anything the task posts to it runs on the UI
        // thread.
        new MessageSendTask(context, settings, new Handler(Looper.getMainLooper()), message, 0, false,
                System.currentTimeMillis(), 0).execute();
    }

    /** The send failure notification, when the account asks for it. */
    protected void handleError(MessagingException e) {
        if (settings.isNotificationErrorEmail()) {
            NotificationChannelManager.create(context).sendNotificationError(settings, e);
        }
    }
}
