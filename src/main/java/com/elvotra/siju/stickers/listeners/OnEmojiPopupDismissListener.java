/*
 * Single-method callback run once the emoji popup has been dismissed.
 */
package com.elvotra.siju.stickers.listeners;

/**
 * Called when the emoji popup is dismissed.
 */
public interface OnEmojiPopupDismissListener {
    void onEmojiPopupDismiss();
}
