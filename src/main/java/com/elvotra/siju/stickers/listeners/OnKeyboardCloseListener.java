/*
 * Single-method callback run when the soft keyboard is detected as closed.
 */
package com.elvotra.siju.stickers.listeners;

/**
 * Called when the soft keyboard is found closed.
 */
public interface OnKeyboardCloseListener {
    void onKeyboardClose();
}
