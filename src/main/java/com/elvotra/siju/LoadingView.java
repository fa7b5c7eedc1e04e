/*
 * Creates an indeterminate ProgressBar, picks the small or normal platform style from the flag,
 * and appends it as the last child of the given parent; the field keeps the bar so callers can
 * change its visibility later.
 */
package com.elvotra.siju;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * An indeterminate loading spinner added at the end of a row (small or normal size), shown at
 * once or left hidden until the row shows it.
 */
public class LoadingView {

    final ProgressBar progressBar;

    public LoadingView(Context context, ViewGroup parent, boolean small, boolean visible) {
        progressBar = new ProgressBar(context, null, small ? android.R.attr.progressBarStyleSmall : android.R.attr.progressBarStyle);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        parent.addView(progressBar);
    }
}
