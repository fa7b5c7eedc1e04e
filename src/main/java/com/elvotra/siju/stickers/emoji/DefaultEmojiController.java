/*
 * Default EmojiController: reset writes the recent emoji list to preferences through RecentEmoji,
 * using the activity given at construction as the context.
 */
package com.elvotra.siju.stickers.emoji;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The emoji controller the popup uses when none is given: on dismiss it saves the recent emoji.
 */
public class DefaultEmojiController implements EmojiController {

    private final AppCompatActivity activity;

    public DefaultEmojiController(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void reset() {
        RecentEmoji.persist(activity);
    }
}
