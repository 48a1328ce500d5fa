/*
 * Shows a white-text label over a corner of another view by rewrapping that view at construction,
 * so the badge is drawn above the target. Position and margins live in fields. Every setter
 * rebuilds the badge's FrameLayout params through applyLayout, so setBadgePosition and
 * setBadgeMargin may be called in any order. show and hide only toggle visibility.
 */
package com.quarivik.collection.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count drawn over a target view. The constructor puts a FrameLayout in the target's place in
 * its parent (with the target's layout params), holding the target and this badge above it. The
 * badge starts hidden. The target must already have a parent.
 */
public class BadgeView extends TextView {
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;

	private int badgePosition = POSITION_TOP_RIGHT;
	private int horizontalMargin, verticalMargin;

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) target.getParent();
		// Index and params are read before removal, so the container takes the target's exact
		// place and size among its siblings.
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, lp);
		container.addView(target);
		// Added after the target, so the badge is drawn on top of it.
		container.addView(this);
		applyLayout();
	}

	/**
	 * One of the POSITION_ corners of the target.
	 */
	public void setBadgePosition(int position) {
		badgePosition = position;
		applyLayout();
	}

	/**
	 * Distance in pixels from the sides and from the top or bottom of the target.
	 */
	public void setBadgeMargin(int horizontal, int vertical) {
		horizontalMargin = horizontal;
		verticalMargin = vertical;
		applyLayout();
	}

	private void applyLayout() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A value outside the four constants matches no case and leaves gravity at the FrameLayout
		// default, which places the badge top-left.
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case POSITION_TOP_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		}
		// The same margins go on all sides, but only the two on the chosen corner move the badge.
		lp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
		setLayoutParams(lp);
	}

	/**
	 * With animate the badge fades in, unless it is already showing.
	 */
	public void show(boolean animate) {
		// A badge that is already visible does not fade again, so repeated show(true) calls don't
		// restart the animation.
		if (animate && getVisibility() != View.VISIBLE) {
			AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(200);
			startAnimation(fadeIn);
		}
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
