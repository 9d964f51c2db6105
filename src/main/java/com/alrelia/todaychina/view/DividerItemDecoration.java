/*
 * Adds a fixed gap after every RecyclerView item: below it when the orientation given at
 * construction is LinearLayoutManager.VERTICAL, and to its right for any other value.
 */
package com.alrelia.todaychina.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表项之间的间隔：竖直列表在每项下方、水平列表在每项右方留出 setSpace 给出的像素。
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private int orientation;
	private int space = 0;

	public DividerItemDecoration(Context context, int orientation) {
		this.orientation = orientation;
	}

	public void setSpace(int space) {
		this.space = space;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
			RecyclerView.State state) {
		// Only the trailing side gets an offset, so the first item has no leading gap. The gap
		// stays zero until setSpace is called.
		if (orientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, 0, 0, space);
		} else {
			outRect.set(0, 0, space, 0);
		}
	}
}
