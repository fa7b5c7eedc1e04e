package com.elvotra.siju.stickers.emoji;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * View of one emoji on the emoji keyboard.
 */
public class EmojiImageView extends AppCompatImageView {

    public EmojiImageView(Context context) {
        super(context);
    }
}
