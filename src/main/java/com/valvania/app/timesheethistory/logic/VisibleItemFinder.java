/*
 * Finds the first visible adapter position of a RecyclerView by comparing child edges with the
 * padded viewport of its layout manager, and reports the total item count. The layout manager is
 * read once, when the finder is created.
 */
package com.valvania.app.timesheethistory.logic;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class VisibleItemFinder {

	private final RecyclerView recyclerView;
	private final RecyclerView.LayoutManager layoutManager;

	private VisibleItemFinder(RecyclerView view) {
		recyclerView = view;
		layoutManager = recyclerView.getLayoutManager();
	}

	public static VisibleItemFinder forRecyclerView(RecyclerView view) {
		if (view == null) {
			throw new NullPointerException("Recycler View is null");
		}

		return new VisibleItemFinder(view);
	}

	/**
	 * Scans children from fromIndex toward toIndex, excluding toIndex. A child counts as visible
	 * when its decorated span overlaps the padded area; e.g. with an area of 0..1000, a child at
	 * 950..1100 overlaps. With completelyVisible set, it returns the first child lying fully
	 * inside and, if allowed, falls back to the first partial one; otherwise the first overlapping
	 * child wins.
	 */
	private View findVisibleChild(int fromIndex, int toIndex, boolean completelyVisible, boolean acceptPartiallyVisible) {
		final OrientationHelper helper = layoutManager.canScrollVertically()
				? OrientationHelper.createVerticalHelper(layoutManager)
				: OrientationHelper.createHorizontalHelper(layoutManager);
		final int start = helper.getStartAfterPadding();
		final int end = helper.getEndAfterPadding();
		final int next = toIndex > fromIndex ? 1 : -1;
		View partiallyVisible = null;
		for (int i = fromIndex; i != toIndex; i += next) {
			final View child = layoutManager.getChildAt(i);
			final int childStart = helper.getDecoratedStart(child);
			final int childEnd = helper.getDecoratedEnd(child);
			if (childStart < end && childEnd > start) {
				if (completelyVisible) {
					if (childStart >= start && childEnd <= end) {
						return child;
					}

					if (acceptPartiallyVisible && partiallyVisible == null) {
						partiallyVisible = child;
					}
				} else {
					return child;
				}
			}
		}

		return partiallyVisible;
	}

	public int getFirstVisiblePosition() {
		View child = findVisibleChild(
				0, layoutManager.getChildCount(), false, true);

		// Returns -1 when no child is visible.
		return child == null ? -1 : recyclerView.getChildAdapterPosition(child);
	}

	public int getItemCount() {
		// A missing layout manager reports 0 items.
		return layoutManager == null ? 0 : layoutManager.getItemCount();
	}
}
