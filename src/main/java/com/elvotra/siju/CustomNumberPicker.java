/*
 * Extends the platform number picker with one extra call that swaps its private selection-divider
 * drawable for a plain colour through reflection; the constructors only pass through.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * NumberPicker whose selection divider takes a given colour (the chat text size dialog).
 */
public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context) {
        super(context);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Paints the two lines around the selected value in the given colour. */
    public void setDividerColor(int color) {
        try {
            // getDeclaredField sees only fields declared on the class it is called on, so the
            // lookup names NumberPicker rather than this subclass.
            Field divider = NumberPicker.class.getDeclaredField("mSelectionDivider");
            divider.setAccessible(true);
            divider.set(this, new ColorDrawable(color));
            // Without the redraw request, the new drawable would show only after some other change
            // invalidated the view.
            invalidate();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // If the field is missing or cannot be written, the trace is printed and the default
            // divider stays.
            e.printStackTrace();
        }
    }
}
