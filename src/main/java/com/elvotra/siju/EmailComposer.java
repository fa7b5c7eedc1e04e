/*
 * Builds explicit intents for ComposeActivity that carry the compose action and either a recipient
 * address or a message id with a mode, then starts them from the caller's context. Reply,
 * reply-all, forward and draft all go through intentFor, so only the mode string differs among
 * them.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Intent builders that open ComposeActivity for a new mail, a reply, a forward or a draft. */
public class EmailComposer {

    private static final String ACTION_COMPOSE = "com.elvotra.siju.intent.action.COMPOSE";
    /**
     * The mode value is one of "reply", "reply_all", "forward" or "draft"; a new mail from
     * newComposeIntent carries none.
     */
    static final String EXTRA_MODE = "COMPOSE_MODE";
    static final String EXTRA_EMAIL_ID = "EMAIL_ID";

    private EmailComposer() {
    }

    public static Intent newComposeIntent(Context context, String email) {
        Intent intent = new Intent(context, ComposeActivity.class);
        intent.setAction(ACTION_COMPOSE);
        // Intent.EXTRA_EMAIL holds a String array by convention, so the single address goes in as
        // a one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        return intent;
    }

    public static void reply(Activity activity, EmailMessage message, boolean replyAll) {
        activity.startActivity(intentFor(activity, message, replyAll ? "reply_all" : "reply"));
    }

    public static void forward(Activity activity, EmailMessage message) {
        activity.startActivity(intentFor(activity, message, "forward"));
    }

    public static void openDraft(Context context, EmailMessage message) {
        Intent intent = intentFor(context, message, "draft");
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so a service or application context can still open a draft.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static Intent intentFor(Context context, EmailMessage message, String mode) {
        Intent intent = new Intent(context, ComposeActivity.class);
        intent.setAction(ACTION_COMPOSE);
        intent.putExtra(EXTRA_MODE, mode);
        // Only the message id travels in the intent, not the message itself.
        intent.putExtra(EXTRA_EMAIL_ID, message.getId());
        return intent;
    }
}
