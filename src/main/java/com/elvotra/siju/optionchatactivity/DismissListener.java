package com.elvotra.siju.optionchatactivity;

/**
 * Notified by OptionsPopup each time its popup window is dismissed.
 */
public interface DismissListener {

    /**
     * Called when the popup has been dismissed.
     */
    void onDismissed();

}
