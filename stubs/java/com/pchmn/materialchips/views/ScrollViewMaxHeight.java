// Stand-in for the MaterialChipsInput library (pchmn): a ScrollView that never grows past a maximum height.
package com.pchmn.materialchips.views;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewMaxHeight extends ScrollView {

    private int maxHeight = Integer.MAX_VALUE;

    public ScrollViewMaxHeight(Context context) {
        super(context);
    }

    /** Maximum height in pixels. */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        int limit = mode == View.MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(limit, View.MeasureSpec.AT_MOST));
    }
}
