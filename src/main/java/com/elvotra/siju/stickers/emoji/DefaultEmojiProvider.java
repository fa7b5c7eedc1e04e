package com.elvotra.siju.stickers.emoji;

import com.elvotra.siju.stickers.emoji.model.EmojiProvider;

/**
 * The emoji set installed by the application at start.
 */
public class DefaultEmojiProvider implements EmojiProvider {
}
