/* Stand-in for the support library's SwipeRefreshLayout: pulling its content down from the top past a threshold shows a spinner and calls the OnRefreshListener (replacement, see README) */
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float DRAG_RATE = 0.5f;

	private OnRefreshListener listener;
	private boolean refreshing;
	private final ProgressBar spinner;
	private final int spinnerSize;
	private final int spinnerOffset;
	private final int triggerDistance;
	private final int touchSlop;
	private float downY;
	private boolean downSeen;
	private boolean beingDragged;

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		spinnerSize = (int) (40 * density);
		spinnerOffset = (int) (16 * density);
		triggerDistance = (int) (64 * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		spinner = new ProgressBar(context);
		spinner.setIndeterminate(true);
		spinner.setVisibility(GONE);
		addView(spinner, new LayoutParams(spinnerSize, spinnerSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// The spinner stays drawn over the content.
		if (child != spinner) {
			bringChildToFront(spinner);
		}
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/** Shows or hides the spinner; the listener is not called. */
	public void setRefreshing(boolean refreshing) {
		// The spinner appears or hides at once, while the support library's SwipeRefreshLayout
		// animates it in and out.
		this.refreshing = refreshing;
		spinner.setTranslationY(spinnerOffset);
		spinner.setVisibility(refreshing ? VISIBLE : GONE);
	}

	/** The spinner takes the first of the colours. */
	public void setColorSchemeResources(int... colorResIds) {
		if (colorResIds.length > 0) {
			spinner.setIndeterminateTintList(ColorStateList.valueOf(getContext().getColor(colorResIds[0])));
		}
	}

	private boolean canChildScrollUp() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != spinner) {
				return child.canScrollVertically(-1);
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downSeen = false;
			beingDragged = false;
		}
		if (!isEnabled() || refreshing || canChildScrollUp()) {
			return false;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			downSeen = true;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfPulled(ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			break;
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || refreshing || canChildScrollUp()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			downSeen = true;
			beingDragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			startDragIfPulled(ev.getY());
			if (beingDragged) {
				float pull = Math.max(0, (ev.getY() - downY) * DRAG_RATE);
				spinner.setTranslationY(Math.min(pull, triggerDistance) - spinnerSize);
				spinner.setVisibility(VISIBLE);
			}
			return downSeen;
		case MotionEvent.ACTION_UP:
			if (beingDragged) {
				beingDragged = false;
				if ((ev.getY() - downY) * DRAG_RATE >= triggerDistance) {
					setRefreshing(true);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setRefreshing(false);
				}
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			setRefreshing(false);
			return false;
		}
		return downSeen;
	}

	private void startDragIfPulled(float y) {
		if (downSeen && !beingDragged && y - downY > touchSlop) {
			beingDragged = true;
			downY += touchSlop;
		}
	}
}
