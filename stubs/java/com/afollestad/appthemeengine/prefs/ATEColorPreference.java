// Stand-in for the app-theme-engine library (afollestad): a preference row with a colour circle in its widget area.
package com.afollestad.appthemeengine.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** The circle gets the id named "circle" in the app's resources (the app looks it up by R.id.circle). */
public class ATEColorPreference extends Preference {

    private int color;
    private int border = -1;
    private boolean colorSet;

    public ATEColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** border -1: a darker shade of the colour. */
    public void setColor(int color, int border) {
        this.color = color;
        this.border = border;
        this.colorSet = true;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = view.findViewById(android.R.id.widget_frame);
        if (frame == null) {
            return;
        }
        frame.setVisibility(View.VISIBLE);
        BorderCircleView circle = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof BorderCircleView) {
                circle = (BorderCircleView) frame.getChildAt(i);
            }
        }
        if (circle == null) {
            circle = new BorderCircleView(getContext());
            int id = getContext().getResources().getIdentifier("circle", "id", getContext().getPackageName());
            if (id != 0) {
                circle.setId(id);
            }
            frame.addView(circle);
        }
        if (colorSet) {
            circle.setBackgroundColor(color);
            if (border != -1) {
                circle.setBorderColor(border);
            }
        }
    }
}
