/*
 * Identical to ViewPager except that onInterceptTouchEvent runs inside a try block. The caught
 * exception is logged and the gesture is left to the child page.
 */
package com.quarivik.collection.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for PhotoView pages. Pinch zooming can leave the pager with a pointer index it no
 * longer knows, and ViewPager then throws IllegalArgumentException while intercepting; the event
 * is simply not intercepted instead.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Returning false lets the child, such as a zoomed photo, keep the touch.
			return false;
		}
	}
}
