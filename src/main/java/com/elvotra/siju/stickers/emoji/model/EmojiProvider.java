package com.elvotra.siju.stickers.emoji.model;

/**
 * Source of the emoji set shown by the emoji keyboard.
 */
public interface EmojiProvider {
}
