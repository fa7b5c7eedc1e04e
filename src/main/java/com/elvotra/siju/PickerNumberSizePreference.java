/*
 * A preference row that shows a text size as its summary; setSizeValue stores the number and
 * writes it out as plain digits, so 16 shows as "16".
 */
package com.elvotra.siju;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The chat text size entry of the chat settings: shows the chosen size; a tap opens the size
 * dialog (ChatSettingsActivity), which stores the size in AppSettings.
 */
public class PickerNumberSizePreference extends Preference {

    private int sizeValue;

    public PickerNumberSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSizeValue(int size) {
        sizeValue = size;
        setSummary(String.valueOf(sizeValue));
    }
}
