// Stand-in for the app-theme-engine library (afollestad): a colour swatch drawn as a filled circle with a border.
package com.afollestad.appthemeengine.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class BorderCircleView extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean borderFromFill = true;

    public BorderCircleView(Context context) {
        this(context, null);
    }

    public BorderCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setColor(Color.GRAY);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        border.setColor(darker(Color.GRAY));
    }

    private static int darker(int color) {
        return Color.rgb((int) (Color.red(color) * 0.8f), (int) (Color.green(color) * 0.8f), (int) (Color.blue(color) * 0.8f));
    }

    /** Sets the circle's fill colour (the view has no rectangular background). */
    @Override
    public void setBackgroundColor(int color) {
        fill.setColor(color);
        if (borderFromFill) {
            border.setColor(darker(color));
        }
        invalidate();
    }

    void setBorderColor(int color) {
        borderFromFill = false;
        border.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = border.getStrokeWidth();
        float r = Math.min(getWidth(), getHeight()) / 2f - stroke / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, fill);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, border);
    }
}
