/*
 * Replaces two sliding menus with a DrawerLayout built at runtime around the existing content
 * view. One field records which side is shown, so isMenuShowing and isSecondaryMenuShowing can
 * answer. showMenu and showSecondaryMenu close the opposite drawer before opening theirs, so at
 * most one side is open. Drags by hand update the same field through the drawer listener.
 * InitSlidingmenu must run before any show or lock call, since those use drawerLayout, which stays
 * null until then.
 */
package com.quarivik.collection.ui;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.quarivik.collection.R;
import com.solrolin.framework.BaseActivity;

/**
 * Base of MainActivity: the left menu (categories) and the right menu (search keys) are the two
 * drawers of a DrawerLayout that wraps the activity's content view.
 */
public abstract class CollectionBaseActivity extends BaseActivity {
	private DrawerLayout drawerLayout;
	/**
	 * Gravity of the menu shown or being shown, 0 for the content. Like SlidingMenu, a menu
	 * counts as showing from the moment it is asked for, while it still slides.
	 */
	private int showing = 0;

	@Override
	public CollectionApplication getBaseApplication() {
		return (CollectionApplication) super.getBaseApplication();
	}

	public boolean isLogin() {
		return getBaseApplication().getUserData() != null;
	}

	/**
	 * Must run after setContentView: the content view is moved into a DrawerLayout, whose first
	 * child is the content and whose drawers are menu_left (left) and menu_right (right).
	 */
	public void InitSlidingmenu() {
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
		// getChildAt(0) expects setContentView to have placed the layout under the content frame
		// already. The view is removed first because a view can have only one parent.
		View content = root.getChildAt(0);
		root.removeView(content);
		drawerLayout = new DrawerLayout(this);
		drawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Inflating with the drawer as parent but without attaching keeps the width from
		// menu_left's root layout params, which the next call reads back as the drawer width.
		View left = getLayoutInflater().inflate(R.layout.menu_left, drawerLayout, false);
		drawerLayout.addView(left, new DrawerLayout.LayoutParams(left.getLayoutParams().width,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		View right = getLayoutInflater().inflate(R.layout.menu_right, drawerLayout, false);
		drawerLayout.addView(right, new DrawerLayout.LayoutParams(right.getLayoutParams().width,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		// Menus dragged open or shut by hand.
		drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

			@Override
			public void onDrawerOpened(View drawerView) {
				// The gravity is Gravity.LEFT or Gravity.RIGHT as set in InitSlidingmenu, the same
				// values the show methods store.
				showing = ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity;
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Gravity is compared so that closing one drawer does not clear the other side
				// already asked for. For example, showSecondaryMenu sets RIGHT and then closes
				// LEFT; the later LEFT close leaves RIGHT in place.
				if (showing == ((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity) {
					showing = 0;
				}
			}
		});
		// Added back last, with the listener already set, so the root again holds one child
		// filling the screen.
		root.addView(drawerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void showContent() {
		showing = 0;
		drawerLayout.closeDrawers();
	}

	/**
	 * DrawerLayout 19.1 always slides its drawers, so animate only names the caller's wish.
	 */
	public void showContent(boolean animate) {
		showContent();
	}

	public void showMenu(boolean animate) {
		// Set before opening, so isMenuShowing is true at once while the drawer still slides.
		showing = Gravity.LEFT;
		drawerLayout.closeDrawer(Gravity.RIGHT);
		drawerLayout.openDrawer(Gravity.LEFT);
	}

	public void showSecondaryMenu(boolean animate) {
		showing = Gravity.RIGHT;
		drawerLayout.closeDrawer(Gravity.LEFT);
		drawerLayout.openDrawer(Gravity.RIGHT);
	}

	public boolean isMenuShowing() {
		return showing == Gravity.LEFT;
	}

	public boolean isSecondaryMenuShowing() {
		return showing == Gravity.RIGHT;
	}

	/**
	 * Disabled means the drawers are closed and cannot be dragged open; showMenu still opens them.
	 */
	public void setSlidingEnabled(boolean enabled) {
		if (!enabled) {
			// Locking closed also shuts an open drawer, so the state returns to the content here.
			showing = 0;
		}
		drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
				: DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
}
