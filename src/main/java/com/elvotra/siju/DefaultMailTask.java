/*
 * Sends mail straight from the base send task. The static factory gathers the application context,
 * a new message-id generator and the settings singleton. sendMail builds the message and sends it
 * in one step, and activity results are refused.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.VisibleForTesting;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;

public class DefaultMailTask extends BaseSendTask {

    @VisibleForTesting
    DefaultMailTask(Context context,
                    MessageIdGenerator messageIdGenerator,
                    AppSettings settingsStore) {

        super(context, messageIdGenerator, settingsStore);
    }

    /**
     * Used in production; the package-private constructor lets tests pass in each dependency.
     */
    public static DefaultMailTask create() {
        Context context = AppContext.getContext();
        MessageIdGenerator messageIdGenerator = MessageIdGenerator.create();
        AppSettings settingsStore = AppSettings.getInstance(context);

        return new DefaultMailTask(context, messageIdGenerator, settingsStore);
    }

    @Override
    protected void onActivityResult(int requestCode, Intent data) {
        // Any activity result routed here ends in this exception.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void sendMail() {
        try {
            // createMessage runs first. A MessagingException from either call goes to handleError;
            // an UnsupportedEncodingException is only printed, with no call to handleError.
            sendMessage(createMessage());

        } catch (MessagingException e) {
            handleError(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
