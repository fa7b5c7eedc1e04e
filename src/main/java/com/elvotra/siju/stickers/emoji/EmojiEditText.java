/*
 * Editable counterpart of EmojiTextView. After each text change it reapplies emoji size spans to
 * the Editable in place through EmojiTextView.applyEmojiSize, so typed or pasted emoji take the
 * size set with setEmojiSize. setUseSystemDefault turns sizing off by applying size 0, which
 * removes the spans.
 */
package com.elvotra.siju.stickers.emoji;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that draws the emoji typed into it at a set size. Emoji are drawn by the system font.
 */
public class EmojiEditText extends AppCompatEditText {

    private int emojiSize;
    private boolean useSystemDefault;

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the emoji size in pixels and applies it to the current text.
     */
    public void setEmojiSize(int pixels) {
        emojiSize = pixels;
        resizeEmoji();
    }

    /**
     * True leaves emoji at the size of the text around them, as the system draws them; false or
     * null draws them at the emoji size.
     */
    public void setUseSystemDefault(Boolean useSystemDefault) {
        // A null argument is taken as false.
        this.useSystemDefault = Boolean.TRUE.equals(useSystemDefault);
        resizeEmoji();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The superclass constructor sets the first text before the fields are set; emojiSize is
        // 0 then and nothing is resized.
        if (emojiSize > 0) {
            resizeEmoji();
        }
    }

    /**
     * Works on the live Editable, so the spans change without setting the text again or moving the
     * cursor.
     */
    private void resizeEmoji() {
        Editable text = getText();
        if (text != null) {
            // Size 0 removes this view's size spans and adds none.
            EmojiTextView.applyEmojiSize(text, useSystemDefault ? 0 : emojiSize);
        }
    }
}
