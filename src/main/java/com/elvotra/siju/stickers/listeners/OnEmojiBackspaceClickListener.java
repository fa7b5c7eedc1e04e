/*
 * Callback for the emoji keyboard's backspace button, given the clicked view.
 */
package com.elvotra.siju.stickers.listeners;

import android.view.View;

/**
 * Called when the backspace button of the emoji keyboard is clicked.
 */
public interface OnEmojiBackspaceClickListener {
    void onEmojiBackspaceClick(View view);
}
