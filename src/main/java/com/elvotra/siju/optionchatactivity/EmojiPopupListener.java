package com.elvotra.siju.optionchatactivity;

/**
 * Notified by OptionsPopup each time its popup window is shown.
 */
public interface EmojiPopupListener {

    /**
     * Called when the popup is shown.
     */
    void onEmojiPopupShown();

}
