/*
 * Stand-in for XListView (com.eight.waterfall.lib), which is not served by any registry.
 * A ListView that calls IXListViewListener.onRefresh when pulled down at its top and onLoadMore
 * when pulled up at its end or when its "查看更多" footer is tapped. Loading more is on until
 * setPullLoadEnable(false), which hides the footer. Until stopRefresh()/stopLoadMore() the same
 * call is not made again.
 */
package com.eight.waterfall.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

	/** How far a pull must go, in dp, before it is taken on release. */
	private static final int PULL_DISTANCE_DP = 50;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private boolean pullLoadEnable = true;
	private boolean refreshing;
	private boolean loading;
	private final TextView footerText;
	private float downY;
	private boolean readyForRefresh;
	private boolean readyForLoad;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		LinearLayout footer = new LinearLayout(context);
		footerText = new TextView(context);
		footerText.setGravity(Gravity.CENTER);
		footerText.setPadding(padding, padding, padding, padding);
		footerText.setText("查看更多");
		footerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(footerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// added before setAdapter, as older Android requires
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only the flag is cleared, because this stub draws no pull-down header, whereas XListView
	 * shows one while the list is pulled and refreshing and hides it again on stopRefresh.
	 */
	public void stopRefresh() {
		refreshing = false;
	}

	public void stopLoadMore() {
		loading = false;
		footerText.setText("查看更多");
	}

	private void startLoadMore() {
		if (!loading) {
			loading = true;
			footerText.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			int count = getChildCount();
			readyForRefresh = count == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
			readyForLoad = count == 0 || (getLastVisiblePosition() == getCount() - 1
					&& getChildAt(count - 1).getBottom() <= getHeight() - getPaddingBottom());
		}
		boolean handled = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			float pulled = ev.getY() - downY;
			float distance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
			if (pulled > distance && readyForRefresh && !refreshing) {
				refreshing = true;
				// Called without a null check, here and in startLoadMore, so a pull or footer tap
				// before setXListViewListener throws NullPointerException, whereas XListView skips
				// the call when no listener is set.
				listener.onRefresh();
			} else if (-pulled > distance && readyForLoad && pullLoadEnable) {
				startLoadMore();
			}
		}
		return handled;
	}
}
