/*
 * An image view that draws with rounded corners. Before each draw it clips the canvas to a rounded
 * rectangle covering the whole view, with 18-pixel corner radii, and then lets AppCompatImageView
 * draw inside that shape. The Path is built anew on every draw, which is why the allocation lint
 * warning is suppressed.
 */
package com.elvotra.siju;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        Path clipPath = new Path();
        int w = this.getWidth();
        int h = this.getHeight();

        clipPath.addRoundRect(new RectF(0, 0, w, h), 18, 18, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
