/*
 * Callbacks from the options panel: cancel, a chosen option key, or motion text with color.
 */
package com.elvotra.siju.optionchatactivity;

import androidx.annotation.NonNull;

public interface OptionsClickListener {

    void onCancel();
    void onOptionSelected(@NonNull String keySelected);
    void onMotionSelected(@NonNull String keySelected, String colorHex);
}
