/*
 * Turns the fragment's user-visible hint into callbacks once an activity is attached: the first
 * such hint runs onFirstVisibility, and every such hint then calls onVisibilityChanged, whose
 * default throws an exception that is silently ignored.
 */
package com.elvotra.siju;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;

public abstract class VisibilityAwareFragment extends Fragment
{
    private boolean visibilityNotified = false;
    protected void onVisibilityChanged(boolean visible)
    {
        throw new UnsupportedOperationException("method not overridden");
    }

    @CallSuper
    protected void onFirstVisibility()
    {
        // Overrides must call super; otherwise the flag stays false and this callback runs again
        // on every hint.
        this.visibilityNotified = true;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if(getActivity() == null) return;
        if(!visibilityNotified) onFirstVisibility();

        try
        {
            onVisibilityChanged(isVisibleToUser);
        }
        catch (UnsupportedOperationException ignored) {}
    }

}
