package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;

/** Tells the open lists that stored mail or posts changed, so they reload. */
public class ChatSync {

    static final String ACTION_REFRESH_EMAIL = "com.elvotra.siju.actions.refresh_email";
    static final String ACTION_SYNC_POSTS = "com.elvotra.siju.actions.sync_posts";

    /**
     * Sent after an e-mail is stored. EMAIL_ID 0 makes EmailListFragment reload its current
     * folder, which picks the mail up whichever folder it was stored in.
     */
    public void process(Context context, EmailMessage email) {
        Intent intent = new Intent(ACTION_REFRESH_EMAIL);
        intent.setPackage(context.getPackageName());
        intent.putExtra("EMAIL_ID", 0L);
        context.sendBroadcast(intent);
    }

    /** Sent after a post draft is stored or deleted, so what shows the stored posts reloads. */
    public static void requestSync(Context context) {
        Intent intent = new Intent(ACTION_SYNC_POSTS);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
