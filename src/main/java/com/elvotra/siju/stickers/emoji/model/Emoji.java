/*
 * Wraps the text one emoji inserts and treats two emoji as equal exactly when that text is equal,
 * with a matching hash code, so emoji can serve as set members or map keys.
 */
package com.elvotra.siju.stickers.emoji.model;

import androidx.annotation.NonNull;

/**
 * One emoji of the emoji keyboard: the text it puts into the edit text.
 */
public class Emoji {

    @NonNull
    private final String unicode;

    public Emoji(@NonNull String unicode) {
        this.unicode = unicode;
    }

    @NonNull
    public String getUnicode() {
        return unicode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Emoji && unicode.equals(((Emoji) o).unicode);
    }

    @Override
    public int hashCode() {
        return unicode.hashCode();
    }
}
