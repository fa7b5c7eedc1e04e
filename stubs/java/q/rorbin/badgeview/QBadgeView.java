// Stand-in for the BadgeView library (qstumn): draws a round count badge at the top end corner of its target (in the target's overlay).
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

public class QBadgeView extends View implements Badge {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int number;
    private boolean hidden;
    private float offsetX;
    private float offsetY;
    private View target;
    private OnDragStateChangedListener dragListener;

    private final Drawable overlay = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            drawBadge(canvas, getBounds().width());
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    };

    private final OnLayoutChangeListener relayout = (v, l, t, r, b, ol, ot, or, ob) -> {
        overlay.setBounds(0, 0, r - l, b - t);
        v.invalidate();
    };

    public QBadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(0xFFE84E40);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(px(11, true));
    }

    private float px(float v, boolean dp) {
        return dp ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()) : v;
    }

    private void drawBadge(Canvas canvas, int targetWidth) {
        // A negative number draws nothing here, while the library shows a plain dot for it.
        if (hidden || number <= 0) {
            return;
        }
        String text = number > 99 ? "99+" : String.valueOf(number);
        float textWidth = textPaint.measureText(text);
        float textHeight = textPaint.descent() - textPaint.ascent();
        float h = textHeight + px(4, true);
        float w = Math.max(h, textWidth + px(8, true));
        float right = targetWidth - offsetX;
        RectF r = new RectF(right - w, offsetY, right, offsetY + h);
        canvas.drawRoundRect(r, h / 2f, h / 2f, backgroundPaint);
        canvas.drawText(text, r.centerX(), r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBadge(canvas, getWidth());
    }

    private void refresh() {
        invalidate();
        if (target != null) {
            target.invalidate();
        }
    }

    @Override
    public Badge setBadgeNumber(int number) {
        this.number = number;
        hidden = false;
        refresh();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        refresh();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        textPaint.setTextSize(isSpValue
                ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics())
                : size);
        refresh();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = px(offsetX, isDpValue);
        this.offsetY = px(offsetY, isDpValue);
        refresh();
        return this;
    }

    /**
     * Draws through the target's overlay, whereas the library wraps the target in a container view
     * placed in its parent.
     */
    @Override
    public Badge bindTarget(View targetView) {
        if (target != null) {
            target.getOverlay().remove(overlay);
            target.removeOnLayoutChangeListener(relayout);
        }
        target = targetView;
        if (target != null) {
            overlay.setBounds(0, 0, target.getWidth(), target.getHeight());
            target.getOverlay().add(overlay);
            target.addOnLayoutChangeListener(relayout);
            target.invalidate();
        }
        return this;
    }

    /** Stored only: this stand-in has no drag-to-dismiss gesture. */
    @Override
    public Badge setOnDragStateChangedListener(OnDragStateChangedListener listener) {
        dragListener = listener;
        return this;
    }

    /**
     * The animate flag is ignored; the library's hide(true) plays a dismiss animation.
     */
    @Override
    public void hide(boolean animate) {
        hidden = true;
        refresh();
    }
}
