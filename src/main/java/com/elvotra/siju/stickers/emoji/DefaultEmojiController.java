package com.elvotra.siju.stickers.emoji;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The emoji controller the popup uses when none is given.
 */
public class DefaultEmojiController implements EmojiController {

    public DefaultEmojiController(AppCompatActivity activity) {
    }

    @Override
    public void reset() {
        // The emoji page keeps no state yet; what it keeps (recent emoji, an open variant chooser)
        // is cleared here once the page has it.
    }
}
