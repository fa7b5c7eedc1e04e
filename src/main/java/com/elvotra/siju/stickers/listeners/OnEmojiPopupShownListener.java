/*
 * Single-method callback run once the emoji popup has become visible.
 */
package com.elvotra.siju.stickers.listeners;

/**
 * Called when the emoji popup is shown.
 */
public interface OnEmojiPopupShownListener {
    void onEmojiPopupShown();
}
