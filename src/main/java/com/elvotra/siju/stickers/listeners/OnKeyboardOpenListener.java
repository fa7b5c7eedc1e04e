/*
 * Callback that receives the measured soft-keyboard height in pixels when it opens.
 */
package com.elvotra.siju.stickers.listeners;

/**
 * Called when the soft keyboard opens, with its height in pixels.
 */
public interface OnKeyboardOpenListener {
    void onKeyboardOpen(int keyboardHeight);
}
