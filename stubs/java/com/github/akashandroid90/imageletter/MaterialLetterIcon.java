// Stand-in for the MaterialLetterIcon library (akashandroid90): an avatar view showing a picture or initials on a coloured shape.
package com.github.akashandroid90.imageletter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Shape type 0 shows the picture (clipped to a circle when oval); shape type 1 draws a shape filled with the
 * shape colour and the letters on it.
 */
public class MaterialLetterIcon extends ImageView {

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF rect = new RectF();
    private int shapeType;
    private boolean oval;
    private String letter = "";
    private boolean initials;
    private int initialsNumber = 1;
    private int letterSizeSp = 26;

    public MaterialLetterIcon(Context context) {
        super(context);
        init();
    }

    public MaterialLetterIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attrs reach only ImageView, so the library's own XML attributes such as shape colour
        // or letter are not read, unlike the library's view.
        init();
    }

    private void init() {
        shapePaint.setColor(Color.GRAY);
        letterPaint.setColor(Color.WHITE);
        letterPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setShapeType(int type) {
        shapeType = type;
        invalidate();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    public void setShapeColor(int color) {
        shapePaint.setColor(color);
        invalidate();
    }

    public void setLetter(String letter) {
        this.letter = letter == null ? "" : letter;
        invalidate();
    }

    public void setLetterColor(int color) {
        letterPaint.setColor(color);
        invalidate();
    }

    public void setLetterSize(int sizeSp) {
        letterSizeSp = sizeSp;
        invalidate();
    }

    public void setInitials(boolean initials) {
        this.initials = initials;
        invalidate();
    }

    public void setInitialsNumber(int number) {
        initialsNumber = Math.max(1, number);
        invalidate();
    }

    private String shownText() {
        String s = letter.trim();
        if (s.isEmpty()) {
            return "";
        }
        if (!initials) {
            return s.substring(0, 1).toUpperCase(Locale.ROOT);
        }
        StringBuilder sb = new StringBuilder();
        for (String word : s.split("\\s+")) {
            if (sb.length() >= initialsNumber) {
                break;
            }
            if (!word.isEmpty()) {
                sb.appendCodePoint(word.codePointAt(0));
            }
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (shapeType == 1) {
            if (oval) {
                float r = Math.min(rect.width(), rect.height()) / 2f;
                canvas.drawCircle(rect.centerX(), rect.centerY(), r, shapePaint);
            } else {
                canvas.drawRect(rect, shapePaint);
            }
            letterPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, letterSizeSp,
                    getResources().getDisplayMetrics()));
            float y = rect.centerY() - (letterPaint.descent() + letterPaint.ascent()) / 2f;
            canvas.drawText(shownText(), rect.centerX(), y, letterPaint);
            return;
        }
        if (oval) {
            clip.reset();
            clip.addCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2f, Path.Direction.CW);
            int save = canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.onDraw(canvas);
        }
    }
}
