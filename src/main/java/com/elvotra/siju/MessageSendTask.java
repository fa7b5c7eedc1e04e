/*
 * Runs one send on an AsyncTask worker thread. It asks the per-account MessagingController to
 * resolve the given message to a database id, resends that saved message, and posts the resulting
 * id to the caller's Handler. The constructor sets every field once.
 */
package com.elvotra.siju;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import javax.mail.Message;

public class MessageSendTask extends AsyncTask<Void, Void, Void> {

    Context context;
    AppSettings account;
    Handler handler;
    Message message;
    long timestamp;
    long messageId;
    boolean keepCopy;
    int retryCount;

    public MessageSendTask(
            Context context,
            AppSettings account,
            Handler handler,
            Message message,
            long messageId,
            boolean keepCopy,
            long timestamp,
            int retryCount
    )
    {
        this.context = context;
        this.account = account;
        this.handler = handler;
        this.message = message;
        this.timestamp = timestamp;
        this.messageId = messageId;
        this.keepCopy = keepCopy;
        this.retryCount = retryCount;
    }


    protected Void sendMessage(Void... params)
    {
        MessagingController controller = MessagingController.getInstance(context, account);

        // keepCopy and the caller's id go to resolveMessage along with the message itself.
        long messageDatabaseId = controller.resolveMessage(
                account, this.message, this.messageId, this.keepCopy);

        // messageId is overwritten with the id that resendSavedMessage returns, and that new value
        // is the one the handler receives.
        this.messageId = controller.resendSavedMessage(messageDatabaseId);

        // obtain takes a Message from the pool with handler as its target, what set to 4 and the
        // boxed Long id as obj; the handler must switch on that code.
        final android.os.Message msg = android.os.Message.obtain(handler,
                4, this.messageId);
        handler.sendMessage(msg); //Informar que se envió un mensaje

        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return sendMessage(params);
    }
}
