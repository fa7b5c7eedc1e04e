// Stand-in for the TextDrawable library (amulyakhare): a round or square tile with centred text.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final boolean round;
    private final int width;
    private final int height;
    private final int fontSize;
    private final int border;

    private TextDrawable(Builder b, String text, int color, boolean round) {
        this.text = text == null ? "" : text;
        this.round = round;
        this.width = b.width;
        this.height = b.height;
        this.fontSize = b.fontSize;
        this.border = b.border;
        shapePaint.setColor(color);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(border);
        borderPaint.setColor(darker(color));
        textPaint.setColor(b.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(b.bold);
        textPaint.setTypeface(b.font);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * This stub keeps the colour's alpha in the border shade. The TextDrawable library builds the
     * shade with Color.rgb, which makes it opaque.
     */
    private static int darker(int color) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.9f),
                (int) (Color.green(color) * 0.9f), (int) (Color.blue(color) * 0.9f));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        RectF shape = new RectF(r);
        if (round) {
            canvas.drawOval(shape, shapePaint);
        } else {
            canvas.drawRect(shape, shapePaint);
        }
        if (border > 0) {
            RectF inner = new RectF(shape);
            inner.inset(border / 2f, border / 2f);
            if (round) {
                canvas.drawOval(inner, borderPaint);
            } else {
                canvas.drawRect(inner, borderPaint);
            }
        }
        int w = width < 0 ? r.width() : width;
        int h = height < 0 ? r.height() : height;
        textPaint.setTextSize(fontSize < 0 ? Math.min(w, h) / 2f : fontSize);
        float y = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        // This stub centres the text on the bounds' centre. The library draws it at half of the
        // configured width and height from the bounds' top-left corner, so the two differ when an
        // explicit width or height differs from the bounds.
        canvas.drawText(text, r.centerX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        shapePaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Chained configuration: beginConfig() ... endConfig() then buildRound / buildRect. */
    public static class Builder {
        private int width = -1;
        private int height = -1;
        private int textColor = Color.WHITE;
        private int border = 0;
        private int fontSize = -1;
        private Typeface font = Typeface.create("sans-serif-light", Typeface.NORMAL);
        private boolean bold;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder withBorder(int thickness) {
            this.border = thickness;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        public Builder bold() {
            this.bold = true;
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color, true);
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, text, color, false);
        }
    }
}
