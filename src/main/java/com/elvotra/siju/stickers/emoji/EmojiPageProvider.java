package com.elvotra.siju.stickers.emoji;

/**
 * Supplies the pages of the emoji keyboard.
 */
public interface EmojiPageProvider {
}
