/*
 * Holds one entry of the options list: its label, a drawable resource id and the click handler to
 * run. Values are fixed at construction because the class has no setters.
 */
package com.elvotra.siju.optionchatactivity;

import android.view.View;

import androidx.annotation.DrawableRes;

public class OptionItem {

    public final static String TAG = "g";
    private String text;
    @DrawableRes private int iconRes;
    private View.OnClickListener clickListener;

    public OptionItem(String text, int iconRes, View.OnClickListener clickListener) {
        this.text = text;
        this.iconRes = iconRes;
        this.clickListener = clickListener;
    }

    public String getText() {
        return text;
    }

    public int getIconRes() {
        return iconRes;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}
