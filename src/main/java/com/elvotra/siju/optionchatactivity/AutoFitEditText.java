/*
 * Keeps an EditText's text at the largest whole-pixel size that fits, between a minimum and the
 * size last set by a caller. Every change that can alter the fit (text, width, maximum height,
 * size limits) clears a cache of fitted sizes where needed and calls fitText. fitText measures
 * with StaticLayout and binary-searches the size. The fitting flag stops fitText's own setTextSize
 * call from being taken as a new maximum.
 */
package com.elvotra.siju.optionchatactivity;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

/** An EditText that shrinks its text (from the size set down to setMinTextSize, in pixels) until it fits its width and maximum height. */
public class AutoFitEditText extends AppCompatEditText {

    /**
     * Upper bound of the search: the text size at construction, and later any size a caller sets
     * through setTextSize.
     */
    private float maxTextSize;
    private float minTextSize;
    /**
     * 0 means no maximum has been set; the current view height is then the limit.
     */
    private int maxHeightPx;
    private boolean enableSizeCache = true;
    /**
     * The key is the text hash times 31 plus the width. Height is not part of the key, which is
     * why setMaxHeight must clear the cache.
     */
    private final SparseIntArray sizeCache = new SparseIntArray();
    /**
     * True only while fitText applies its own size, so the setTextSize override does not refit or
     * take that size as the maximum.
     */
    private boolean fitting;

    public AutoFitEditText(Context context) {
        this(context, null);
    }

    public AutoFitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
        // The default floor is 12sp in pixels; for example, 36 px at a scaled density of 3.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    public void setEnableSizeCache(boolean enable) {
        this.enableSizeCache = enable;
        clearCache();
        fitText();
    }

    /** Smallest text size in pixels. */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        clearCache();
        fitText();
    }

    @Override
    public void setMaxHeight(int maxPixels) {
        super.setMaxHeight(maxPixels);
        this.maxHeightPx = maxPixels;
        clearCache();
        fitText();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Only sizes set from outside become the new maximum; otherwise each fitted size would
        // lower the ceiling for the next fit.
        if (!fitting) {
            maxTextSize = getTextSize();
            clearCache();
            fitText();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change in height alone does not refit, even when the view height is the limit.
        if (w != oldw) {
            clearCache();
            fitText();
        }
    }

    /** Null while the TextView constructor runs, which may already call the overrides. */
    private void clearCache() {
        if (sizeCache != null) {
            sizeCache.clear();
        }
    }

    private void fitText() {
        // maxTextSize is still 0 while the superclass constructor runs, so fitting stops until
        // this class's fields are ready.
        if (fitting || maxTextSize <= 0 || sizeCache == null) {
            return;
        }
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = (maxHeightPx > 0 ? maxHeightPx : getHeight()) - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before the first layout the width is 0, so nothing is fitted until onSizeChanged calls
        // again.
        if (width <= 0 || height <= 0) {
            return;
        }
        // An empty field is fitted to its hint, so the hint also shrinks to fit.
        CharSequence text = getText() == null || getText().length() == 0 ? getHint() : getText();
        if (text == null) {
            text = "";
        }
        // For the text "ab" (hash 3105) at width 300, the key is 3105 * 31 + 300 = 96555; larger
        // values wrap around in int arithmetic.
        int key = text.toString().hashCode() * 31 + width;
        // -1 marks a miss, because a fitted size is never negative.
        int size = enableSizeCache ? sizeCache.get(key, -1) : -1;
        if (size < 0) {
            size = largestFittingSize(text, width, height);
            if (enableSizeCache) {
                sizeCache.put(key, size);
            }
        }
        // The flag brackets the call so that the overridden setTextSize leaves maxTextSize alone.
        fitting = true;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        fitting = false;
    }

    /** Binary search between the minimum and maximum size for the largest size whose layout fits. */
    private int largestFittingSize(CharSequence text, int width, int height) {
        // Math.min keeps the range non-empty when the minimum is set above the maximum; both
        // bounds are truncated to whole pixels.
        int low = (int) Math.min(minTextSize, maxTextSize);
        int high = (int) maxTextSize;
        // If even the smallest size does not fit, the smallest size is still returned.
        int best = low;
        // A copy of the paint, so measuring at trial sizes does not change the size the view draws
        // with.
        TextPaint paint = new TextPaint(getPaint());
        while (low <= high) {
            // With low 36 and high 60, mid is 48; if 48 fits, low becomes 49, otherwise high
            // becomes 47. About five layouts settle a range of 25 sizes.
            int mid = (low + high) >>> 1;
            if (fits(text, paint, mid, width, height)) {
                best = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return best;
    }

    private boolean fits(CharSequence text, TextPaint paint, int size, int width, int height) {
        paint.setTextSize(size);
        // Measured at the available width with the view's own line spacing and font padding, so
        // the height compares with what the view will actually draw.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
        return layout.getHeight() <= height;
    }
}
