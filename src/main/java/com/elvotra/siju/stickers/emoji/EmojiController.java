/*
 * Single-method contract; DefaultEmojiController implements it by saving the recent emoji.
 */
package com.elvotra.siju.stickers.emoji;

/**
 * Holds the state of the emoji keyboard that must be cleared when its popup is dismissed.
 */
public interface EmojiController {
    void reset();
}
