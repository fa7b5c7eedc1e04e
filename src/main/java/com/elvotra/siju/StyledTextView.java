/*
 * An AppCompatTextView subclass with no behavior of its own: both constructors only pass the
 * context, attributes and style on to the parent.
 */
package com.elvotra.siju;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class StyledTextView extends AppCompatTextView {
    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
