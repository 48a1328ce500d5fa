/*
 * Stand-in for PullToRefresh (com.handmark.pulltorefresh.library), which is not served by any
 * registry; the code uses a modified copy whose OnRefreshListener has onRefresh() and onLoadMore().
 * A frame around the refreshable view. Pulling down at the start of the content calls onRefresh,
 * pulling up at its end calls onLoadMore, each only as the Mode allows. Until onRefreshComplete()
 * no further pull is taken.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	/** How far a pull must go, in dp, before it is taken on release. */
	private static final int PULL_DISTANCE_DP = 50;

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY
	}

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	private final T refreshableView;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY;
	private boolean readyForStart;
	private boolean readyForEnd;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the start of the content is showing. */
	protected abstract boolean isReadyForPullStart();

	/** True when the end of the content is showing. */
	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the flag is cleared here; the library also scrolls the loading header or footer back
	 * out of sight.
	 */
	public void onRefreshComplete() {
		refreshing = false;
	}

	/**
	 * Every event goes straight on to the child, and the pull is judged only by the finger's
	 * travel from down to up; no loading header or footer is drawn and the content never follows
	 * the finger, unlike the library, which moves the frame and shows a loading view.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			readyForStart = isReadyForPullStart();
			readyForEnd = isReadyForPullEnd();
		}
		boolean handled = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP && !refreshing) {
			float pulled = ev.getY() - downY;
			float distance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
			if (pulled > distance && readyForStart && (mode == Mode.PULL_FROM_START || mode == Mode.BOTH)) {
				refreshing = true;
				listener.onRefresh();
			} else if (-pulled > distance && readyForEnd && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH)) {
				refreshing = true;
				listener.onLoadMore();
			}
		}
		return handled;
	}
}
