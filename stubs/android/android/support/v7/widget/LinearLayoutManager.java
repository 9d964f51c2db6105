/* Stand-in for the support library's LinearLayoutManager: a vertical list, and which of its items are on screen (replacement, see README) */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public LinearLayoutManager(Context context) {
	}

	/** Only VERTICAL is laid out by the RecyclerView stand-in. */
	public void setOrientation(int orientation) {
		if (orientation != VERTICAL) {
			throw new UnsupportedOperationException("only vertical lists are supported");
		}
	}

	public int findLastVisibleItemPosition() {
		return mRecyclerView != null ? mRecyclerView.findLastVisiblePosition() : RecyclerView.NO_POSITION;
	}
}
