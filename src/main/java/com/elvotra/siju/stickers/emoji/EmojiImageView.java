/*
 * Draws an emoji string as text rather than as an image, so the view shows whatever the device
 * font can render. setEmoji stores the emoji, uses it as the content description and invalidates
 * the view. onDraw centres the emoji at 80% of the smaller padded side.
 */
package com.elvotra.siju.stickers.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.appcompat.widget.AppCompatImageView;

import com.elvotra.siju.stickers.emoji.model.Emoji;

/**
 * View of one emoji on the emoji keyboard. The emoji is drawn by the system font, centred and
 * sized to the view.
 */
public class EmojiImageView extends AppCompatImageView {

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Emoji emoji;

    public EmojiImageView(Context context) {
        super(context);
        // Centre alignment makes the x coordinate passed to drawText the horizontal middle of the
        // glyph.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setEmoji(Emoji emoji) {
        this.emoji = emoji;
        setContentDescription(emoji == null ? null : emoji.getUnicode());
        invalidate();
    }

    public Emoji getEmoji() {
        return emoji;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (emoji == null) {
            return;
        }
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // 80% of the side leaves a margin; a 100 px square cell draws the emoji at 80 px.
        paint.setTextSize(size * 0.8f);
        // ascent is negative, so this lowers the baseline until the glyph's vertical middle sits
        // at the view's centre. For height 100, ascent -74 and descent 20: y = 50 - (20 - 74) / 2
        // = 77.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(emoji.getUnicode(), getWidth() / 2f, y, paint);
    }
}
