/*
 * Calls onLoadMore when a list laid out by a LinearLayoutManager is scrolled to its end, unless
 * the subclass reports that a load is running or that the last page is reached. onScrolled fires
 * on every scroll step, so isLoading has to turn true once a load begins, or the same page is
 * requested again.
 */
package com.elvotra.siju;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class OnLoadMoreScrollListener extends  RecyclerView.OnScrollListener {

    LinearLayoutManager layoutManager;
    public OnLoadMoreScrollListener(LinearLayoutManager layoutManager){
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();


        // For example, 5 visible items from position 15 out of 20 gives 20 >= 20, so a load
        // starts. Lists with fewer than 10 items never trigger a load, and position -1 (no visible
        // item) is excluded.
        if(!isLastPage() && !isLoading() && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                && firstVisibleItemPosition >= 0 && totalItemCount >= 10){
            onLoadMore();
        }
    }

    protected abstract void onLoadMore();
    public abstract boolean isLoading();
    public abstract boolean isLastPage();
}
