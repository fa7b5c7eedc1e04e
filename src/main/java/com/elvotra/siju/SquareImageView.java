/*
 * Makes the view square by copying its measured width into its height.
 */
package com.elvotra.siju;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/** An ImageView whose height always equals its measured width. */
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures first, so getMeasuredWidth holds the width it allows; the height
        // spec is then overridden.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
