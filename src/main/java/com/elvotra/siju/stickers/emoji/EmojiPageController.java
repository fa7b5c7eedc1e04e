package com.elvotra.siju.stickers.emoji;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.elvotra.siju.stickers.CustomEmojiEditText;

/**
 * Builds the emoji page of the emotion keyboard inside the inflated page view.
 */
public class EmojiPageController {

    public EmojiPageController(AppCompatActivity activity, View windowRoot, View page,
                               CustomEmojiEditText editText, int accentColor, boolean flag) {
        // The emoji grid, its categories and the insertion into editText are built by the emoji
        // keyboard's own work; until then the page stays as inflated. Its one caller passes false
        // for flag, whose meaning that work settles.
    }
}
