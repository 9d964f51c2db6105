/* Stand-in for the support library's RecyclerView: binds every item of its Adapter into a vertical list that scrolls by drag and fling (no recycling); notify* rebinds, ItemDecoration offsets and draws, OnScrollListener hears scrolls (replacement, see README) */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

	public static final int NO_POSITION = -1;

	private Adapter mAdapter;
	private LayoutManager mLayout;
	private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
	private final List<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
	private final List<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();
	private final State state = new State();
	private final AdapterDataObserver observer = new AdapterDataObserver() {
		@Override
		public void onChanged() {
			bindAll();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			for (int i = positionStart; i < positionStart + itemCount && i < holders.size(); i++) {
				if (holders.get(i).itemViewType != mAdapter.getItemViewType(i)) {
					bindAll();
					return;
				}
				bind(holders.get(i), i);
			}
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			// Every item is rebound and laid out again, while the support library's RecyclerView
			// updates only the affected range and animates the change.
			bindAll();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			bindAll();
		}
	};

	private final OverScroller scroller;
	private VelocityTracker velocity;
	private final int touchSlop;
	private final int minFling;
	private final int maxFling;
	private float lastY;
	private boolean dragging;
	private int contentHeight;
	private int firstVisible = NO_POSITION;
	private int lastVisible = NO_POSITION;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		state.recyclerView = this;
		setWillNotDraw(false);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity();
		maxFling = vc.getScaledMaximumFlingVelocity();
		scroller = new OverScroller(context);
	}

	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterAdapterDataObserver(observer);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerAdapterDataObserver(observer);
		}
		removeAllViews();
		holders.clear();
		bindAll();
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public void setLayoutManager(LayoutManager layout) {
		mLayout = layout;
		// A null manager throws a NullPointerException here, while the support library accepts
		// null and detaches the old manager.
		layout.mRecyclerView = this;
		requestLayout();
	}

	public LayoutManager getLayoutManager() {
		return mLayout;
	}

	public void addItemDecoration(ItemDecoration decoration) {
		decorations.add(decoration);
		requestLayout();
		invalidate();
	}

	public void addOnScrollListener(OnScrollListener listener) {
		scrollListeners.add(listener);
	}

	/** The adapter position of an item view, or NO_POSITION when it is not one of this list's items. */
	public int getChildAdapterPosition(View child) {
		return indexOfChild(child);
	}

	/** Creates or rebinds one view per item: a holder is kept while its view type stays the same. */
	@SuppressWarnings("unchecked")
	private void bindAll() {
		int count = mAdapter != null ? mAdapter.getItemCount() : 0;
		for (int i = 0; i < count; i++) {
			int type = mAdapter.getItemViewType(i);
			ViewHolder holder = i < holders.size() ? holders.get(i) : null;
			if (holder == null || holder.itemViewType != type) {
				ViewHolder created = mAdapter.onCreateViewHolder(this, type);
				created.itemViewType = type;
				if (holder != null) {
					removeViewAt(i);
					holders.set(i, created);
				} else {
					holders.add(created);
				}
				addView(created.itemView, i);
				holder = created;
			}
			bind(holder, i);
		}
		while (holders.size() > count) {
			holders.remove(holders.size() - 1);
			removeViewAt(holders.size());
		}
		requestLayout();
		invalidate();
	}

	@SuppressWarnings("unchecked")
	private void bind(ViewHolder holder, int position) {
		holder.position = position;
		mAdapter.onBindViewHolder(holder, position);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect offsets = new Rect();
		int y = getPaddingTop();
		int maxWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			lp.decorInsets.set(0, 0, 0, 0);
			for (ItemDecoration decoration : decorations) {
				offsets.set(0, 0, 0, 0);
				decoration.getItemOffsets(offsets, child, this, state);
				lp.decorInsets.left += offsets.left;
				lp.decorInsets.top += offsets.top;
				lp.decorInsets.right += offsets.right;
				lp.decorInsets.bottom += offsets.bottom;
			}
			int horizontal = getPaddingLeft() + getPaddingRight() + lp.decorInsets.left + lp.decorInsets.right
					+ lp.leftMargin + lp.rightMargin;
			int childHeightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(getChildMeasureSpec(widthMeasureSpec, horizontal, lp.width), childHeightSpec);
			maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + horizontal);
			y += lp.decorInsets.top + lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin + lp.decorInsets.bottom;
		}
		contentHeight = y + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(contentHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Items are stacked vertically whether or not a layout manager is set, while the support
		// library's RecyclerView skips layout while no manager is attached.
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			y += lp.decorInsets.top + lp.topMargin;
			int left = getPaddingLeft() + lp.decorInsets.left + lp.leftMargin;
			child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			y += child.getMeasuredHeight() + lp.bottomMargin + lp.decorInsets.bottom;
		}
		contentHeight = y + getPaddingBottom();
		if (clamp(getScrollY()) != getScrollY()) {
			scrollTo(0, getScrollY());
		}
		// As the support library does, listeners also hear onScrolled(0, 0) when a layout changes
		// which items are visible.
		if (updateVisibleRange() && lastVisible != NO_POSITION) {
			dispatchScrolled(0, 0);
		}
	}

	int findFirstVisiblePosition() {
		int top = getScrollY() + getPaddingTop();
		int bottom = getScrollY() + getHeight() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE && child.getBottom() > top && child.getTop() < bottom) {
				return i;
			}
		}
		return NO_POSITION;
	}

	int findLastVisiblePosition() {
		int top = getScrollY() + getPaddingTop();
		int bottom = getScrollY() + getHeight() - getPaddingBottom();
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE && child.getBottom() > top && child.getTop() < bottom) {
				return i;
			}
		}
		return NO_POSITION;
	}

	private boolean updateVisibleRange() {
		int first = findFirstVisiblePosition();
		int last = findLastVisiblePosition();
		boolean changed = first != firstVisible || last != lastVisible;
		firstVisible = first;
		lastVisible = last;
		return changed;
	}

	private void dispatchScrolled(int dx, int dy) {
		for (OnScrollListener listener : new ArrayList<OnScrollListener>(scrollListeners)) {
			listener.onScrolled(this, dx, dy);
		}
	}

	private int clamp(int y) {
		return Math.max(0, Math.min(y, Math.max(0, contentHeight - getHeight())));
	}

	@Override
	public void scrollTo(int x, int y) {
		// This stub scrolls to the clamped y and drops x, while the support library's RecyclerView
		// ignores scrollTo and only logs a warning.
		super.scrollTo(0, clamp(y));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateVisibleRange();
		dispatchScrolled(l - oldl, t - oldt);
	}

	@Override
	protected int computeVerticalScrollRange() {
		return Math.max(contentHeight, getHeight());
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return getScrollY();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(0, scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	private void track(MotionEvent ev) {
		if (velocity == null) {
			velocity = VelocityTracker.obtain();
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			velocity.clear();
		}
		velocity.addMovement(ev);
	}

	private void endDrag() {
		dragging = false;
		if (velocity != null) {
			velocity.recycle();
			velocity = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		track(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			// A touch during a fling stops it and takes the gesture.
			dragging = !scroller.isFinished();
			scroller.abortAnimation();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getY() - lastY) > touchSlop) {
				dragging = true;
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			scroller.abortAnimation();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(y - lastY) > touchSlop) {
				dragging = true;
				lastY = y;
			}
			if (dragging) {
				int dy = (int) (lastY - y);
				scrollBy(0, dy);
				lastY -= dy;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocity.computeCurrentVelocity(1000, maxFling);
				int vy = (int) -velocity.getYVelocity();
				if (Math.abs(vy) > minFling) {
					scroller.fling(0, getScrollY(), 0, vy, 0, 0, 0, clamp(Integer.MAX_VALUE));
					postInvalidateOnAnimation();
				}
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		for (ItemDecoration decoration : decorations) {
			decoration.onDraw(c, this, state);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	public static class LayoutParams extends MarginLayoutParams {
		final Rect decorInsets = new Rect();

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;
		int itemViewType;

		public ViewHolder(View itemView) {
			if (itemView == null) {
				throw new IllegalArgumentException("itemView may not be null");
			}
			this.itemView = itemView;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		private final List<AdapterDataObserver> observers = new ArrayList<AdapterDataObserver>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public void registerAdapterDataObserver(AdapterDataObserver observer) {
			observers.add(observer);
		}

		public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
			observers.remove(observer);
		}

		private List<AdapterDataObserver> observers() {
			return new ArrayList<AdapterDataObserver>(observers);
		}

		public final void notifyDataSetChanged() {
			for (AdapterDataObserver observer : observers()) {
				observer.onChanged();
			}
		}

		public final void notifyItemChanged(int position) {
			for (AdapterDataObserver observer : observers()) {
				observer.onItemRangeChanged(position, 1);
			}
		}

		public final void notifyItemRangeInserted(int positionStart, int itemCount) {
			for (AdapterDataObserver observer : observers()) {
				observer.onItemRangeInserted(positionStart, itemCount);
			}
		}

		public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
			for (AdapterDataObserver observer : observers()) {
				observer.onItemRangeRemoved(positionStart, itemCount);
			}
		}
	}

	public abstract static class AdapterDataObserver {
		public void onChanged() {
		}

		public void onItemRangeChanged(int positionStart, int itemCount) {
		}

		public void onItemRangeInserted(int positionStart, int itemCount) {
		}

		public void onItemRangeRemoved(int positionStart, int itemCount) {
		}
	}

	/** Only vertical lists are laid out; the manager answers which items are on screen. */
	public abstract static class LayoutManager {
		RecyclerView mRecyclerView;

		/** The number of item views now on screen. */
		public int getChildCount() {
			if (mRecyclerView == null || mRecyclerView.findLastVisiblePosition() == NO_POSITION) {
				return 0;
			}
			return mRecyclerView.findLastVisiblePosition() - mRecyclerView.findFirstVisiblePosition() + 1;
		}

		public int getItemCount() {
			Adapter adapter = mRecyclerView != null ? mRecyclerView.getAdapter() : null;
			return adapter != null ? adapter.getItemCount() : 0;
		}
	}

	public abstract static class ItemDecoration {
		public void onDraw(Canvas c, RecyclerView parent, State state) {
			onDraw(c, parent);
		}

		/** Older form, called by the one above. */
		public void onDraw(Canvas c, RecyclerView parent) {
		}

		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
			getItemOffsets(outRect, parent.getChildAdapterPosition(view), parent);
		}

		/** Older form, called by the one above. */
		public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
			outRect.set(0, 0, 0, 0);
		}
	}

	/**
	 * Only onScrolled is heard here; the support library's OnScrollListener also has
	 * onScrollStateChanged, which this stub never calls.
	 */
	public abstract static class OnScrollListener {
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		}
	}

	public static class State {
		RecyclerView recyclerView;

		public int getItemCount() {
			Adapter adapter = recyclerView.getAdapter();
			return adapter != null ? adapter.getItemCount() : 0;
		}
	}
}
