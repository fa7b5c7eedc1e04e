/*
 * Sizes the emoji inside a TextView's text by wrapping each run of emoji code points in a private
 * AbsoluteSizeSpan subclass. setText copies the incoming text into a SpannableStringBuilder,
 * removes any earlier spans of that class and sets new ones. setEmojiSize and setUseSystemDefault
 * rerun this by passing the current text back to setText. The static applyEmojiSize is shared with
 * EmojiEditText, which applies it to its Editable in place.
 */
package com.elvotra.siju.stickers.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that draws the emoji in its text at a set size. Emoji are drawn by the system font.
 */
public class EmojiTextView extends AppCompatTextView {

    /**
     * Size in pixels; 0 means emoji are not sized.
     */
    private int emojiSize;
    private boolean useSystemDefault;

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the emoji size in pixels and applies it to the current text.
     */
    public void setEmojiSize(int pixels) {
        emojiSize = pixels;
        setText(getText());
    }

    /**
     * True leaves emoji at the size of the text around them, as the system draws them; false draws
     * them at the emoji size.
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        this.useSystemDefault = useSystemDefault;
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The superclass constructor calls this before the fields are set; emojiSize is 0 then.
        if (text == null || emojiSize <= 0 && !hasEmojiSizeSpans(text)) {
            // Plain set when there is nothing to add and none of this view's spans to remove. With
            // size 0 but old spans still present, the text goes through the copy below, which
            // removes them.
            super.setText(text, type);
            return;
        }
        // A copy, so the caller's own text and spans are left unchanged.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        applyEmojiSize(builder, useSystemDefault ? 0 : emojiSize);
        super.setText(builder, type);
    }

    private static boolean hasEmojiSizeSpans(CharSequence text) {
        return text instanceof Spanned
                && ((Spanned) text).getSpans(0, text.length(), EmojiSizeSpan.class).length > 0;
    }

    /**
     * Removes the emoji size spans of the text and, for a positive size, sets one over each run of
     * emoji.
     */
    static void applyEmojiSize(Spannable text, int emojiSize) {
        // Only this view's spans are removed; size spans that came with the text stay.
        for (EmojiSizeSpan span : text.getSpans(0, text.length(), EmojiSizeSpan.class)) {
            text.removeSpan(span);
        }
        if (emojiSize <= 0) {
            return;
        }
        // -1 means no run is open.
        int runStart = -1;
        int i = 0;
        int length = text.length();
        // i goes one step past the end, where codePoint is -1, so a run that reaches the end of
        // the text is still closed and given its span.
        while (i <= length) {
            int codePoint = i < length ? Character.codePointAt(text, i) : -1;
            // For "hi " followed by U+1F44D U+1F3FD and "!", both code points fall in
            // 0x1F000..0x1FAFF and form one run from char 3 to char 7.
            boolean emoji = codePoint != -1 && (isEmoji(codePoint)
                    // joiners, variation selectors, keycaps and tags only continue a run
                    || runStart != -1 && isEmojiModifier(codePoint));
            if (emoji && runStart == -1) {
                runStart = i;
            } else if (!emoji && runStart != -1) {
                // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of a run out of the
                // span.
                text.setSpan(new EmojiSizeSpan(emojiSize), runStart, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                runStart = -1;
            }
            // Steps one or two chars per code point, so a surrogate pair is never split.
            i += codePoint == -1 ? 1 : Character.charCount(codePoint);
        }
    }

    private static boolean isEmoji(int codePoint) {
        // The supplementary emoji blocks plus BMP symbol ranges and single characters that have
        // emoji forms; any of these starts or continues a run.
        return codePoint >= 0x1F000 && codePoint <= 0x1FAFF
                || codePoint >= 0x2600 && codePoint <= 0x27BF
                || codePoint >= 0x2300 && codePoint <= 0x23FF
                || codePoint >= 0x2B00 && codePoint <= 0x2BFF
                || codePoint >= 0x2190 && codePoint <= 0x21FF
                || codePoint == 0x00A9 || codePoint == 0x00AE || codePoint == 0x203C
                || codePoint == 0x2049 || codePoint == 0x2122 || codePoint == 0x2139
                || codePoint == 0x3030 || codePoint == 0x303D || codePoint == 0x3297
                || codePoint == 0x3299;
    }

    private static boolean isEmojiModifier(int codePoint) {
        // Zero-width joiner, combining keycap, variation selectors and tag characters. They only
        // continue a run, so a stray selector after plain text is not sized.
        return codePoint == 0x200D || codePoint == 0x20E3
                || codePoint >= 0xFE00 && codePoint <= 0xFE0F
                || codePoint >= 0xE0020 && codePoint <= 0xE007F;
    }

    /**
     * Size span set by this view, told apart from size spans that came with the text.
     */
    private static final class EmojiSizeSpan extends AbsoluteSizeSpan {
        EmojiSizeSpan(int size) {
            super(size);
        }
    }
}
