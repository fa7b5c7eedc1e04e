/*
 * Static helpers that share no state. The title colouring wraps the count in one span. The image
 * check runs a single regex search. Both connectivity methods pass straight to ConnectionChecker.
 */
package com.elvotra.siju;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.view.ActionMode;

import java.util.regex.Pattern;

/**
 * Small helpers of the list screens and mail code: the action-mode title, remote images in an
 * e-mail body, and the network state.
 */
public class ActionModeHelper {

    /** An img src, a CSS url(...) or a background attribute that points at http(s) or //host. */
    private static final Pattern EXTERNAL_IMAGE = Pattern.compile(
            "(<img[^>]+src\\s*=\\s*[\"']?\\s*(https?:)?//)"
                    + "|(url\\(\\s*[\"']?\\s*(https?:)?//)"
                    + "|(background\\s*=\\s*[\"']?\\s*(https?:)?//)",
            Pattern.CASE_INSENSITIVE);

    /** Shows the selected count as the title, white on the dark theme and near black otherwise. */
    public static void updateActionModeTitle(Activity activity, ActionMode actionMode, String count, boolean dark) {
        // With no action mode active there is no title to set.
        if (actionMode == null) {
            return;
        }
        // A null count gives an empty title, and the span then covers the range 0..0.
        String text = count == null ? "" : count;
        SpannableString title = new SpannableString(text);
        title.setSpan(new ForegroundColorSpan(dark ? ThemeColors.white : ThemeColors.softBlack),
                0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionMode.setTitle(title);
    }

    /** True when the HTML loads any image from the network. */
    public static boolean hasExternalImages(String html) {
        return html != null && EXTERNAL_IMAGE.matcher(html).find();
    }

    public static boolean isConnected(Context context) {
        return ConnectionChecker.isConnected(context);
    }

    /**
     * Same check as isConnected, with the Application used as the Context.
     */
    public static boolean isOnline(Application application) {
        return ConnectionChecker.isConnected(application);
    }
}
