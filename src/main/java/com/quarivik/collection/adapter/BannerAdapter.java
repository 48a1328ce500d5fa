/*
 * Pages a ViewPager through a list of prebuilt views; each page's key object is the view itself,
 * added to the container when the page is created and removed when it is destroyed.
 */
package com.quarivik.collection.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over views the caller builds. The list is kept by reference: the caller refills it and
 * calls notifyDataSetChanged, and every page is then rebuilt.
 */
public class BannerAdapter extends PagerAdapter {
	private List<View> views;

	public BannerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A view can have only one parent, so destroyItem must remove it before the same view can
		// be added again for a later page.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
