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
		View content = root.getChildAt(0);
		root.removeView(content);
		drawerLayout = new DrawerLayout(this);
		drawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		View left = getLayoutInflater().inflate(R.layout.menu_left, drawerLayout, false);
		drawerLayout.addView(left, new DrawerLayout.LayoutParams(left.getLayoutParams().width,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		View right = getLayoutInflater().inflate(R.layout.menu_right, drawerLayout, false);
		drawerLayout.addView(right, new DrawerLayout.LayoutParams(right.getLayoutParams().width,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		root.addView(drawerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void showContent() {
		drawerLayout.closeDrawers();
	}

	/**
	 * DrawerLayout 19.1 always slides its drawers, so animate only names the caller's wish.
	 */
	public void showContent(boolean animate) {
		drawerLayout.closeDrawers();
	}

	public void showMenu(boolean animate) {
		drawerLayout.closeDrawer(Gravity.RIGHT);
		drawerLayout.openDrawer(Gravity.LEFT);
	}

	public void showSecondaryMenu(boolean animate) {
		drawerLayout.closeDrawer(Gravity.LEFT);
		drawerLayout.openDrawer(Gravity.RIGHT);
	}

	/**
	 * A drawer counts as showing while any part of it is on screen, so a second tap on the menu
	 * button closes it even while it is still sliding.
	 */
	public boolean isMenuShowing() {
		return drawerLayout.isDrawerVisible(Gravity.LEFT);
	}

	public boolean isSecondaryMenuShowing() {
		return drawerLayout.isDrawerVisible(Gravity.RIGHT);
	}

	/**
	 * Disabled means the drawers are closed and cannot be dragged open; showMenu still opens them.
	 */
	public void setSlidingEnabled(boolean enabled) {
		drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
				: DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
}
