/*
 * Shows either an image already set on the view or, when there is none, a round tile holding the
 * first letter of the stored address. The tile's colour comes from ContactManager for that
 * address. setAvatarInfo stores the address and draws the tile only into an empty view, so an
 * image set earlier is kept. showLetter can be called again later to replace whatever is shown
 * with the tile.
 */
package com.elvotra.siju;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;

/**
 * A recipient's round avatar: the picture AvatarLoader puts in, or, while there is none, a letter
 * tile in the colour of the address it was given.
 */
public class AvatarView extends ImageView {

    /**
     * Address that the tile's letter and colour come from; null until setAvatarInfo runs.
     */
    private String avatarInfo;

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The address the tile is drawn from; shown at once when no picture has been set. */
    public void setAvatarInfo(String address) {
        this.avatarInfo = address;
        setContentDescription(address);
        // An image set before this call wins, and the tile is drawn only when the view has no
        // drawable.
        if (getDrawable() == null) {
            showLetter();
        }
    }

    void showLetter() {
        // A null or empty address clears the view instead of drawing a tile.
        if (TextUtils.isEmpty(avatarInfo)) {
            setImageDrawable(null);
            return;
        }
        // Locale.ROOT keeps the upper-casing independent of the device language; for example, an
        // address starting with "m" gives the letter "M".
        String letter = avatarInfo.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
        setImageDrawable(TextDrawable.builder().buildRound(letter,
                ContactManager.getInstance(getContext()).getColorForEmail(avatarInfo)));
    }
}
