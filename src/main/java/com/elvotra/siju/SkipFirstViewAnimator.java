/*
 * Lets a ViewAnimator skip a configured number of its first children when rendered in the layout
 * editor, and ignores requests to show the child already displayed.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;

public class SkipFirstViewAnimator extends ViewAnimator {
    /**
     * -1 means no skipping; it is read from attributes only in edit mode, so at run time every
     * child is added.
     */
    private int remainingSkips = -1;

    public SkipFirstViewAnimator(Context context) {
        super(context);
    }

    public SkipFirstViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SkipFirstViewAnimator);
            remainingSkips = a.getInt(0, -1);
            a.recycle();
        }
    }

    public SkipFirstViewAnimator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        if (isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SkipFirstViewAnimator, defStyleAttr, 0);
            remainingSkips = a.getInt(0, -1);
            a.recycle();
        }
    }

    /**
     * The decrement happens after the comparison: with a count of 2 the first two children are
     * dropped (2 > 0, then 1 > 0) and the third is added once the count reaches 0.
     */
    @Override
    public void addView(@NonNull View child, int index, ViewGroup.LayoutParams params) {
        // In the layout editor, skip the configured number of children
        if (isInEditMode() && remainingSkips-- > 0) {
            return;
        }
        super.addView(child, index, params);
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        // Selecting the index already shown does nothing.
        if (whichChild != getDisplayedChild()) {
            super.setDisplayedChild(whichChild);
        }
    }
}
