/*
 * Wraps ViewPager in a loop. setViews decides whether looping applies, the internal listener snaps
 * off the edge duplicates when a scroll comes to rest, and toAdIndex turns every page position
 * into an ad index before the caller's listener sees it. A Handler message reposts itself every
 * DELAY ms and, while looping, moves one page on; startMessage and removeMessage start and stop
 * that cycle.
 */
package com.quarivik.collection.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.quarivik.collection.adapter.BannerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Endless ad banner. setViews takes the pages as [last ad, ad 0 .. ad n-1, ad 0]: it starts on ad
 * 0, jumps silently from a duplicate to its real page once a scroll ends, and tells the page
 * listener the ad index (0 .. n-1). A single ad comes as [ad 0, ad 0] and is shown alone, still;
 * no ads leave the banner empty.
 */
public class BannerViewPager extends ViewPager {
	private static final int NEXT = 1;
	private static final long DELAY = 4000;
	private List<View> views = new ArrayList<View>();
	private OnPageChangeListener listener;
	private boolean isLoop;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isLoop) {
				// A duplicate not yet left (the scroll did not settle) is swapped for its real
				// page before moving on.
				if (getCurrentItem() == views.size() - 1) {
					setCurrentItem(1, false);
				}
				setCurrentItem(getCurrentItem() + 1, true);
			}
			// Reposted whether or not it moved, so the cycle keeps running until removeMessage,
			// and a later setViews with ads starts scrolling without a new startMessage.
			sendEmptyMessageDelayed(NEXT, DELAY);
		}
	};

	public BannerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (listener != null) {
					listener.onPageSelected(toAdIndex(position));
				}
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				if (listener != null) {
					listener.onPageScrolled(toAdIndex(position), offset, offsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == SCROLL_STATE_IDLE && isLoop) {
					if (getCurrentItem() == 0) {
						// Page 0 is the copy of the last ad, so it swaps to the real last ad at
						// size - 2. With ads 0..2 the five pages are [2,0,1,2,0], so page 0 swaps
						// to page 3.
						setCurrentItem(views.size() - 2, false);
					} else if (getCurrentItem() == views.size() - 1) {
						setCurrentItem(1, false);
					}
				}
				if (listener != null) {
					listener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	/**
	 * The caller's listener gets ad indexes; the pager keeps its own listener for the loop.
	 */
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	private int toAdIndex(int position) {
		if (!isLoop) {
			return position;
		}
		if (position == 0) {
			// With 3 ads (5 pages), page 0 maps to 2, page 4 maps to 0 and page 2 maps to 1.
			return views.size() - 3;
		}
		if (position == views.size() - 1) {
			return 0;
		}
		return position - 1;
	}

	public void setViews(List<View> list) {
		views.clear();
		// More than two pages means two or more ads plus the duplicates. A two-element list is a
		// single ad given twice, so only its first view is kept.
		isLoop = list.size() > 2;
		if (isLoop) {
			views.addAll(list);
		} else if (!list.isEmpty()) {
			views.add(list.get(0));
		}
		setAdapter(new BannerAdapter(views));
		if (isLoop) {
			// Starts on the first real ad, not on the copy of the last ad at page 0.
			setCurrentItem(1, false);
		}
	}

	/**
	 * Advances one ad every four seconds until removeMessage; a call before setViews waits for
	 * the ads.
	 */
	public void startMessage() {
		// Removing first keeps a repeated call from queuing a second self-reposting cycle, which
		// would advance twice as often.
		handler.removeMessages(NEXT);
		handler.sendEmptyMessageDelayed(NEXT, DELAY);
	}

	public void removeMessage() {
		handler.removeMessages(NEXT);
	}
}
