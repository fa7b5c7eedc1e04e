package com.elvotra.siju.optionchatactivity;

/**
 * Notified when the measured keyboard height drops to 50dp or less.
 */
public interface KeyboardClosedListener {

    /**
     * Called when the soft keyboard is closed.
     */
    void onKeyboardClosed();

}
