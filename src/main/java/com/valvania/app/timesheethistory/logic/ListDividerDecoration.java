/*
 * Draws a divider drawable under each visible row, spanning the list's width inside its horizontal
 * padding.
 */
package com.valvania.app.timesheethistory.logic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valvania.app.timesheethistory.R;

public class ListDividerDecoration extends RecyclerView.ItemDecoration
{
	private Drawable divider;

	public ListDividerDecoration(Context context)
	{
		divider = context.getResources().getDrawable(R.drawable.shape_divider);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

			// Each divider starts just below the child's bottom margin and is as tall as the
			// drawable's intrinsic height, so the last visible child gets one too.
			int top = child.getBottom() + params.bottomMargin;
			int bottom = top + divider.getIntrinsicHeight();

			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}
}
