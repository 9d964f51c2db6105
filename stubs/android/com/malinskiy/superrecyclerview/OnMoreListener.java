/* Stand-in for SuperRecyclerView's OnMoreListener: asked for more items when the list is scrolled to its end (replacement, see README) */
package com.malinskiy.superrecyclerview;

public interface OnMoreListener {
	void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition);
}
