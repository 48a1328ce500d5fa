/*
 * Shows a swipeable full-screen image viewer. On each show it reads the URL list from the bundle's
 * "data" and builds one PhotoView per URL into the BannerAdapter's view list. It then jumps to the
 * bundle's "index". A tap on the photo or on the empty view area pops back. Relative URLs are
 * prefixed before loading, and a loading drawable shows until the bitmap arrives.
 */
package com.quarivik.collection.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.BannerAdapter;
import com.quarivik.collection.view.HackyViewPager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends CollectionBaseFragment {
	/**
	 * Owned by the adapter, so it must be changed in place and followed by notifyDataSetChanged.
	 */
	private List<View> lists;
	private HackyViewPager viewpager;
	private BannerAdapter adapter;
	private List<String> urls;

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_image;
	}

	@Override
	protected void initView() {
		super.initView();
		getImpl().setVisibility(View.GONE);
		lists = new ArrayList<View>();
		urls = new ArrayList<String>();
		viewpager = (HackyViewPager) getView(R.id.viewpager);
		adapter = new BannerAdapter(lists);
		viewpager.setAdapter(adapter);
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		List<String> tempUrls = getBundle().getStringArrayList("data");
		// On the first show the list is copied as given.
		if (urls.size() == 0) {
			urls.addAll(tempUrls);
		} else if (urls.size() != 0 && !urls.get(0).equals(tempUrls.get(0))) {
			urls.clear();
			lists.clear();
			// The adapter is notified of the empty list before it is refilled.
			adapter.notifyDataSetChanged();
			urls.addAll(tempUrls);
		}
		// The views are rebuilt on every show, even when the URLs are unchanged.
		lists.clear();
		for (int i = 0; i < urls.size(); i++) {
			PhotoView view = creteaViewFromData(i);
			lists.add(view);
		}
		adapter.notifyDataSetChanged();
		// With no "index" in the bundle, getInt returns 0 and the first image is shown.
		viewpager.setCurrentItem(getBundle().getInt("index"));
	}

	public PhotoView creteaViewFromData(int index) {
		PhotoView photoView = new PhotoView(baseactivity);
		photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				baseactivity.popToPre();
			}

		});

		photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				baseactivity.popToPre();
			}
		});
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		photoView.setLayoutParams(lp);
		LoadImage(urls.get(index), photoView);
		return photoView;
	}

	public void LoadImage(String url, final PhotoView imPhotoView) {
		// relative paths are resolved against the image server
		if (!url.startsWith("http")) {
			url = "http://www.collection.example/" + url;
		}
		baseactivity.LoadImage(url, imPhotoView, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				((PhotoView) view).setImageResource(R.drawable.loading02);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// The loader hands back the view it was given, so this is the same PhotoView
				// passed in.
				PhotoView imPhotoView = (PhotoView) view;
				imPhotoView.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	@Override
	public boolean onKeyBack() {
		baseactivity.popToPre();return true;
	}
	
}
