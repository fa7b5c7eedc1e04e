package com.elvotra.siju;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskTextWatcher implements TextWatcher {
    private final String tag = getClass().getSimpleName();
    private EditText editText;
    private String mask;

    /**
     * Constructor
     *
     * @param editText EditText to assign
     * @param mask     Mask
     *                 Use '#' to denote a character typed by the user;
     *                 any other character is a delimiter that is inserted automatically
     */
    public MaskTextWatcher(EditText editText, String mask) {
        this.editText = editText;
        this.mask = mask;

        // Make sure that the user is only allowed to enter the length of the mask
        int maxLength = mask.length();
        // setFilters replaces any input filters already set on the EditText.
        this.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Called to notify you that somewhere within editable it has been changed
     */
    public void afterTextChanged(Editable s) {
    }

    /**
     * This method is called to notify you that, within s, the count characters beginning at start
     * are about to be replaced by new text with length after
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * This method is called to notify you that, within s, the count characters beginning at start
     * have just replaced old text that had length before
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // setText below fires this method again. The second pass finds the text matching the mask
        // and does nothing, which ends the recursion.
        StringBuilder sbText = new StringBuilder(s);

        // Only allow this process if something was just entered
        if (count > 0) {
            // Check to see if the string matches the mask
            if (!matchesMask(sbText.toString())) {
                // sbText grows as delimiters are inserted, so the bound is re-read each pass. For
                // example, mask "##-##" with typed "123" becomes "12-3".
                for (int iCount = 0; iCount < sbText.length(); iCount++) {
                    // Make sure that the current index exists
                    if (mask.length() > iCount) {
                        // Get the corresponding character in the mask
                        char cFormat = mask.charAt(iCount);

                        // This is a regular character
                        // Let's see if this is the character we are in now
                        if (cFormat != '#') {
                            // Check to see if the current character for the text
                            // matches what we would expect to be there
                            if (cFormat != sbText.charAt(iCount)) {
                                // It seems that it's a delimiter
                                // Let's add it into the correct position of the actual text
                                sbText.insert(iCount, cFormat);
                            }
                        }
                    }
                }

                // Set the text
                this.editText.setText(sbText);
                // Set the position so the user can continue editing
                this.editText.setSelection(this.editText.getText().length());
            }
        }
    }

    /**
     * Checks to see if the actual string adheres to the mask
     *
     * @param s String containing the actual string
     * @return boolean Determines if string fits the mask
     */
    private boolean matchesMask(String s) {
        // Only delimiter positions are compared; '#' accepts any character. The text must not be
        // longer than the mask, or charAt throws. The length filter keeps typed text within it.
        boolean bMatches = true;

        // Check the text entered
        for (int iCount = 0; iCount < s.length(); iCount++) {
            // Get the character that represents the format
            char cFormat = this.mask.charAt(iCount);

            // This is a regular character
            // Let's see if this is the character we are in now
            if (cFormat != '#') {
                // Check to see if the current character for the text
                // matches what we would expect to be there
                if (cFormat != s.charAt(iCount)) {
                    // This is not a match
                    bMatches = false;
                    break;
                }
            }
        }

        return bMatches;
    }
}
