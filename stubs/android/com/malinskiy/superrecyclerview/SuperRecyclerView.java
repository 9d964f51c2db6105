/* Stand-in for SuperRecyclerView: a RecyclerView inside a SwipeRefreshLayout, with the progress, empty and more-progress views of the layouts named by app:layout_progress, app:layout_empty and app:layout_moreProgress (replacement over the RecyclerView stand-in, see README) */
package com.malinskiy.superrecyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrelia.todaychina.R;

public class SuperRecyclerView extends FrameLayout {

	private final RecyclerView mRecycler;
	private final SwipeRefreshLayout mPtrLayout;
	private final View mProgress;
	private final View mMoreProgress;
	private final View mEmpty;
	private OnMoreListener mOnMoreListener;
	private int itemLeftToLoadMore = 10;
	private boolean isLoadingMore;

	private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			update();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			update();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			update();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			update();
		}
	};

	public SuperRecyclerView(Context context) {
		this(context, null);
	}

	public SuperRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SuperRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only the empty, progress and more-progress layouts are read here; the library also reads
		// its recycler padding, clip-to-padding and scrollbar-style attributes, which have no
		// effect in this stub.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.superrecyclerview);
		int emptyId = a.getResourceId(R.styleable.superrecyclerview_layout_empty, 0);
		int progressId = a.getResourceId(R.styleable.superrecyclerview_layout_progress, 0);
		int moreProgressId = a.getResourceId(R.styleable.superrecyclerview_layout_moreProgress, 0);
		a.recycle();

		LayoutInflater inflater = LayoutInflater.from(context);
		mPtrLayout = new SwipeRefreshLayout(context);
		mPtrLayout.setEnabled(false);
		mRecycler = new RecyclerView(context);
		mPtrLayout.addView(mRecycler, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mPtrLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		if (emptyId != 0) {
			mEmpty = inflater.inflate(emptyId, this, false);
		} else {
			// With no app:layout_empty this stub still shows a centred text when the list is
			// empty; the library shows nothing in that case, because its empty view is then a
			// ViewStub that is never inflated.
			TextView text = new TextView(context);
			text.setText("暂无数据");
			text.setGravity(Gravity.CENTER);
			mEmpty = text;
		}
		mEmpty.setVisibility(GONE);
		addView(mEmpty, layoutParams(mEmpty, Gravity.CENTER));

		mProgress = progressId != 0 ? inflater.inflate(progressId, this, false) : new ProgressBar(context);
		addView(mProgress, layoutParams(mProgress, Gravity.CENTER));

		mMoreProgress = moreProgressId != 0 ? inflater.inflate(moreProgressId, this, false) : new ProgressBar(context);
		mMoreProgress.setVisibility(GONE);
		addView(mMoreProgress, layoutParams(mMoreProgress, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				processOnMore();
			}
		});
	}

	/** The view's own layout params, with this gravity when its layout gives none. */
	private static LayoutParams layoutParams(View view, int gravity) {
		LayoutParams lp = view.getLayoutParams() instanceof LayoutParams ? (LayoutParams) view.getLayoutParams()
				: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (lp.gravity == -1) {
			lp.gravity = gravity;
		}
		return lp;
	}

	/** Asks for more once the last item is within itemLeftToLoadMore of the end, until the adapter changes. */
	private void processOnMore() {
		RecyclerView.Adapter adapter = mRecycler.getAdapter();
		// Only a LinearLayoutManager or a subclass of it, such as GridLayoutManager, leads to
		// onMoreAsked here; the library also finds the last visible item of a
		// StaggeredGridLayoutManager.
		if (isLoadingMore || mOnMoreListener == null || adapter == null
				|| !(mRecycler.getLayoutManager() instanceof LinearLayoutManager)) {
			return;
		}
		LinearLayoutManager layoutManager = (LinearLayoutManager) mRecycler.getLayoutManager();
		int last = layoutManager.findLastVisibleItemPosition();
		int total = layoutManager.getItemCount();
		if (total - last <= itemLeftToLoadMore || (total - last == 0 && total > layoutManager.getChildCount())) {
			isLoadingMore = true;
			mMoreProgress.setVisibility(VISIBLE);
			mOnMoreListener.onMoreAsked(adapter.getItemCount(), itemLeftToLoadMore, last);
		}
	}

	private void update() {
		isLoadingMore = false;
		mPtrLayout.setRefreshing(false);
		mProgress.setVisibility(GONE);
		mMoreProgress.setVisibility(GONE);
		mRecycler.setVisibility(VISIBLE);
		mEmpty.setVisibility(mRecycler.getAdapter().getItemCount() == 0 ? VISIBLE : GONE);
	}

	public void setLayoutManager(RecyclerView.LayoutManager manager) {
		mRecycler.setLayoutManager(manager);
	}

	/** Ends the progress and shows the list, or the empty view when the adapter has no items. */
	public void setAdapter(RecyclerView.Adapter adapter) {
		if (mRecycler.getAdapter() != null) {
			mRecycler.getAdapter().unregisterAdapterDataObserver(observer);
		}
		mRecycler.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerAdapterDataObserver(observer);
		}
		isLoadingMore = false;
		mProgress.setVisibility(GONE);
		mRecycler.setVisibility(VISIBLE);
		mPtrLayout.setRefreshing(false);
		mEmpty.setVisibility(adapter == null || adapter.getItemCount() == 0 ? VISIBLE : GONE);
	}

	public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
		mRecycler.addItemDecoration(decoration);
	}

	/** max: how close to the end (in items) the last visible item must be for onMoreAsked. */
	public void setupMoreListener(OnMoreListener listener, int max) {
		mOnMoreListener = listener;
		itemLeftToLoadMore = max;
	}

	public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
		mPtrLayout.setEnabled(true);
		mPtrLayout.setOnRefreshListener(listener);
	}

	public void setRefreshingColorResources(int colRes1, int colRes2, int colRes3, int colRes4) {
		mPtrLayout.setColorSchemeResources(colRes1, colRes2, colRes3, colRes4);
	}

	public void setRefreshing(boolean refreshing) {
		mPtrLayout.setRefreshing(refreshing);
	}

	public void showProgress() {
		mRecycler.setVisibility(GONE);
		mEmpty.setVisibility(INVISIBLE);
		mProgress.setVisibility(VISIBLE);
	}

	public void showMoreProgress() {
		mMoreProgress.setVisibility(VISIBLE);
	}

	public void hideMoreProgress() {
		mMoreProgress.setVisibility(GONE);
	}

	public View getEmptyView() {
		return mEmpty;
	}

	public RecyclerView getRecyclerView() {
		return mRecycler;
	}
}
