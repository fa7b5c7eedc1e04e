/*
 * Sets the avatar info first, so the letter tile is ready in either case. It then either clears
 * the image and shows the letter, or lets Glide load the picture into the view with a centre crop.
 */
package com.elvotra.siju;

import android.content.Context;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

/** Puts a recipient's picture in an AvatarView, or its letter tile when it has none. */
public final class AvatarLoader {

    private AvatarLoader() {
    }

    public static void loadAvatar(Context context, AvatarView view, com.elvotra.siju.Recipients.Recipient recipient, boolean crossFade) {
        view.setAvatarInfo(recipient.getAvatarInfo());
        if (recipient.avatarUri == null) {
            // Clears a picture left over from an earlier recipient when the view is reused.
            view.setImageDrawable(null);
            view.showLetter();
            return;
        }
        DrawableRequestBuilder<android.net.Uri> request = Glide.with(context).load(recipient.avatarUri).centerCrop();
        if (!crossFade) {
            // Turns off Glide's fade-in, so the picture appears at once.
            request = request.dontAnimate();
        }
        request.into(view);
    }
}
