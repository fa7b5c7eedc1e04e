/*
 * Abstract holder for one menu row: a title, a summary and two click listeners. The title may be
 * null, while the summary is declared non-null. Both listeners are assigned after construction and
 * stay null until they are set.
 */
package com.elvotra.siju;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class  MenuItemModel {

    private CharSequence title, summary;
    private View.OnClickListener primaryClickListener, secondaryClickListener;

    public MenuItemModel(@Nullable CharSequence title, @NonNull CharSequence summary) {
        this.title=title;
        this.summary=summary;
    }

    @Nullable
    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSummary() {
        return summary;
    }

    public View.OnClickListener getPrimaryClickListener() {
        return primaryClickListener;

    }

    public void setPrimaryClickListener(View.OnClickListener primaryClickListener) {
        this.primaryClickListener = primaryClickListener;
    }



    public void setSecondaryClickListener(View.OnClickListener secondaryClickListener) {
        this.secondaryClickListener = secondaryClickListener;
    }
}
