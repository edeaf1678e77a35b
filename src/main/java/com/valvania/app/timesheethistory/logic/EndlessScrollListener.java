package com.valvania.app.timesheethistory.logic;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener
{

    private int visibleThreshold = 5;
    private int previousTotal = 0;
    private boolean loading = true;
    RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();

        int firstVisibleItem = 0;
        int lastVisibleItem = 0;

        if(layoutManager instanceof GridLayoutManager) {
            firstVisibleItem = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        else if(layoutManager instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        // If the total item count shrank, assume the list is invalidated
        // and reset the previous total; an empty list may load again
        if (totalItemCount < previousTotal) {
            previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        if(dy < 0)
        {
            if(!loading && firstVisibleItem - visibleThreshold < 0) {
                loading = true;

                onLoadPrevious(totalItemCount, view, 1);
            }
        } else {
            // If it isn't currently loading, we check to see if we have loaded
            // more items and if not, we can sort of assume we're loading more

            if (!loading && lastVisibleItem + visibleThreshold > totalItemCount) {
                loading = true;

                onLoadNext(totalItemCount, view);
            }
        }
    }

    public abstract void onLoadPrevious(int totalItemCount, RecyclerView view, int pageCount);

    public abstract void onLoadNext(int totalItemCount, RecyclerView view);
}
