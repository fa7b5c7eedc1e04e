/*
 * Shows a dialog naming the address, and on the positive button hands a prefilled mailto intent to
 * a mail app.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * For a contact that has no account in the app: offers to invite it by e-mail.
 */
public class RegistrationHelper {

    public static void openRegistration(Activity activity, String email) {
        // Posted through runOnUiThread so that code on any thread may call this; when called on
        // the UI thread, it runs at once.
        activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                .title(R.string.no_siju_account)
                .content(email)
                .positiveText(R.string.INVITE)
                .negativeText(R.string.CANCEL)
                .onPositive((dialog, which) -> invite(activity, email))
                .show());
    }

    private static void invite(Activity activity, String email) {
        // ACTION_SENDTO with a mailto: URI is answered only by mail apps; the subject and body
        // come from string resources.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.InviteYourFriend));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.description_app));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
