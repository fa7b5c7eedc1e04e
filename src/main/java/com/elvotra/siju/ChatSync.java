package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;

/** Tells the open mail lists that stored mail changed, so they reload. */
public class ChatSync {

    static final String ACTION_REFRESH_EMAIL = "com.elvotra.siju.actions.refresh_email";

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
}
