/*
 * Reports the first visible adapter position as the current page, and asks subclasses for more
 * data when the list nears either end.
 */
package com.valvania.app.timesheethistory.logic;

import androidx.recyclerview.widget.RecyclerView;

public abstract class PageScrollListener extends RecyclerView.OnScrollListener {

	private RecyclerView.LayoutManager layoutManager;
	private int currentPage;
	/**
	 * Static, so one flag is shared by every instance; it is raised only around each synchronous
	 * load call.
	 */
	private static boolean loading = false;
	private VisibleItemFinder pageFinder;

	public PageScrollListener(RecyclerView.LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	@Override
	public void onScrolled(RecyclerView view, int dx, int dy) {
		super.onScrolled(view, dx, dy);

		pageFinder = VisibleItemFinder.forRecyclerView(view);
		int newCurrentItem = pageFinder.getFirstVisiblePosition();

		if (newCurrentItem != currentPage) {
			onPageChanged(newCurrentItem);
			currentPage = newCurrentItem;
		}

		if(loading)
			return;

		int currentChildCount = view.getChildCount();
		int currentItemCount = pageFinder.getItemCount();

		// Scrolling down: with 100 items, 10 attached children and a first visible position of 85,
		// the check is 90 <= 90, so the next page is requested.
		if(dy > 0)
		{
			// request the next page when close to the end of the loaded items
			if((currentItemCount - currentChildCount) <= (currentPage + 5))
			{
				loading = true;

				onLoadNextPage();

				loading = false;
			}
		}
		else if(dy < 0) // scrolling up
		{
			// Any first visible position up to 20, including -1 when nothing is visible, requests
			// the previous page.
			if(20 >= currentPage) {
				loading = true;

				onLoadPreviousPage(currentPage);

				loading = false;
			}
		}
	}

	public abstract void onPageChanged(int newPageIndex);

	public abstract void onLoadNextPage();
	public abstract void onLoadPreviousPage( int currentPageIndex);
}
