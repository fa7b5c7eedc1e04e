/*
 * Inflates the emotion keyboard layout into itself, then makes the emotion_keyboard view visible
 * and the curtain invisible; INVISIBLE hides the curtain while keeping its space in the layout.
 */
package com.elvotra.siju.stickers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.elvotra.siju.R;

public class EmotionsKeyboardLayout extends LinearLayout{
    /**
     * Both constructors end in the same inflation, so the content is present whether the view is
     * created from XML with or without a style attribute.
     */
    public EmotionsKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context,attrs);

    }

    public EmotionsKeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context,attrs);
    }

    private void inflateLayout(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.rsc_emotion_keyboard, this, true);
        View actionbutton = findViewById(R.id.emotion_keyboard);
        actionbutton.setVisibility(VISIBLE);
        LinearLayout curtain = findViewById(R.id.curtain);
        curtain.setVisibility(INVISIBLE);
    }
}
