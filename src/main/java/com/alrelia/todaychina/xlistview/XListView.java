/*
 * A ListView with a pull-down header and a load-more footer. While the list is at its top,
 * onTouchEvent turns vertical drags into header height. On release the header either collapses to
 * zero or locks at its full measured height, sets mPullRefreshing and calls onRefresh. A footer
 * click or startLoadMore sets mPullLoading and calls onLoadMore. Both flags block repeat callbacks
 * until the caller clears them with stopRefresh or stopLoadMore.
 */
package com.alrelia.todaychina.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrelia.todaychina.R;

/**
 * 带下拉刷新头部和加载更多底部的 ListView。
 * 在列表顶部下拉超过头部高度后松开调用 onRefresh，点击底部或 startLoadMore 调用 onLoadMore；
 * 数据回来后由调用者调用 stopRefresh / stopLoadMore 结束加载状态。
 */
public class XListView extends ListView {

	/** 下拉距离与头部露出高度之比 */
	private final static float OFFSET_RADIO = 1.8f;

	private IXListViewListener mListViewListener;

	// 头部：mHeaderView 的高度决定露出多少
	private LinearLayout mHeaderContainer;
	private View mHeaderView;
	private ImageView mHeaderArrow;
	private View mHeaderProgressBar;
	private TextView mHeaderHintView;
	private TextView mHeaderTimeView;
	private int mHeaderViewHeight;
	/**
	 * Set from the release that starts a refresh until stopRefresh is called. While it is set,
	 * drags no longer resize the header.
	 */
	private boolean mPullRefreshing = false;

	// 底部
	private View mFooterView;
	private View mFooterContent;
	private View mFooterLoad;
	private TextView mFooterHintView;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	/**
	 * -1 means no pointer position is recorded. Every action other than down or move resets it to
	 * -1.
	 */
	private float mLastY = -1;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderArrow = (ImageView) mHeaderView
				.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = mHeaderView
				.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHintView = (TextView) mHeaderView
				.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeView = (TextView) mHeaderView
				.findViewById(R.id.xlistview_header_time);
		// 头部的完整高度，下拉超过它松开即刷新
		mHeaderView.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Measured once, with unspecified specs, to get the header's natural height. That height
		// is both the pull threshold for a refresh and the height the header rests at while
		// refreshing.
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		mHeaderContainer = new LinearLayout(context);
		mHeaderContainer.setOrientation(LinearLayout.VERTICAL);
		// The header starts at height 0 inside its container, so it stays hidden until dragged.
		// The container is added as a non-selectable header.
		mHeaderContainer.addView(mHeaderView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(mHeaderContainer, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterLoad = mFooterView.findViewById(R.id.xlistview_footer_load);
		mFooterHintView = (TextView) mFooterView
				.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEnablePullLoad) {
					startLoadMore();
				}
			}
		});
		// Only the inner content is hidden, so the footer row itself stays in the list and keeps
		// its click listener.
		addFooterView(mFooterView, null, false);
		// 调用 setPullLoadEnable(true) 之前不显示底部
		mFooterContent.setVisibility(View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * 是否显示加载更多的底部
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mFooterContent.setVisibility(View.VISIBLE);
			// Re-applying mPullLoading brings the spinner back if a load was still running when
			// the footer was hidden.
			setFooterLoading(mPullLoading);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/**
	 * 进入加载状态并调用 onLoadMore，正在加载时不重复调用
	 */
	public void startLoadMore() {
		if (mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterLoading(true);
		// The listener may be null. The footer still shows loading in that case, and stopLoadMore
		// is still needed to clear it.
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterLoading(false);
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(false, false);
			// Collapses the header fully. Does nothing when no refresh is running.
			setVisibleHeight(0);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	private void setFooterLoading(boolean loading) {
		mFooterLoad.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterHintView.setVisibility(loading ? View.GONE : View.VISIBLE);
		mFooterHintView.setText(R.string.xlistview_footer_hint_normal);
	}

	/**
	 * 头部的三种状态：下拉(ready 为 false)、松开可刷新(ready)、正在刷新(loading)
	 */
	private void setHeaderState(boolean ready, boolean loading) {
		if (loading) {
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderHintView.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			mHeaderArrow.setRotation(ready ? 180 : 0);
			mHeaderHintView.setText(ready ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
	}

	private int getVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderView
				.getLayoutParams();
		lp.height = Math.max(0, height);
		mHeaderView.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move that arrives without a prior down uses its own position, so its delta is 0.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 在列表顶部下拉，或头部已露出时，改变头部露出的高度
			if (!mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				// The header grows by the drag divided by 1.8, so a 90 px pull adds 50 px. An
				// upward drag shrinks it, and setVisibleHeight stops it at 0. setSelection(0)
				// keeps the list pinned at its top, and returning true stops the ListView from
				// scrolling as well.
				setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
				// The arrow flips to the ready state once the height exceeds the measured header
				// height.
				setHeaderState(getVisibleHeight() > mHeaderViewHeight, false);
				setSelection(0);
				return true;
			}
			break;
		default:
			// Up, cancel and any other action end the gesture. Past the threshold, the header
			// locks at full height and a refresh starts; otherwise it collapses.
			mLastY = -1;
			if (!mPullRefreshing && getVisibleHeight() > 0) {
				if (getVisibleHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					setHeaderState(false, true);
					setVisibleHeight(mHeaderViewHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setVisibleHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
