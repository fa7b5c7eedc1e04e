/*
 * Declares the single source that the emoji keyboard reads its emoji from, grouped into one array
 * per tab.
 */
package com.elvotra.siju.stickers.emoji.model;

import androidx.annotation.NonNull;

/**
 * Source of the emoji set shown by the emoji keyboard: one array of emoji per category, in the
 * order of the category tabs.
 */
public interface EmojiProvider {

    @NonNull
    Emoji[][] getCategories();
}
