package com.elvotra.siju.optionchatactivity;

import androidx.annotation.Px;

/**
 * Fired once per keyboard opening, before any pending popup is shown, with the height in pixels.
 */
public interface KeyboardOpenListener {

    /**
     * Called when the soft keyboard is shown. The {@code keyboardHeight}
     * parameter indicates the estimated height of the keyboard.
     *
     * @param keyboardHeight The estimated height of the keyboard.
     */
    void onKeyboardOpen(@Px int keyboardHeight);
}
