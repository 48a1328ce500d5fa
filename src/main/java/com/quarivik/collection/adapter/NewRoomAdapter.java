/*
 * Shows products as rows with an image, a name and a checkbox for choosing which products go into
 * a room. chooseList collects the checked products, and each product's inRoom flag is kept in step
 * with its membership there. On each bind the checkbox is restored from inRoom, so products
 * already marked in the room are collected as soon as they are bound.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.ProductData;
import com.solrolin.framework.AdapterImpl;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class NewRoomAdapter extends AdapterImpl<ProductData> {
	/**
	 * Public and read by callers; add and remove are guarded by contains, so a product appears at
	 * most once, with equality decided by ProductData.
	 */
	public List<ProductData> chooseList = new ArrayList<ProductData>();

	public NewRoomAdapter(List<ProductData> list, Context context) {
		super(list, context);
	}

	@Override
	public int getViewId(int position) {
		return R.layout.adapter_new_room;
	}

	@Override
	public Object getHold() {
		return new Hold();
	}

	@Override
	public void initView(View view, int position) {
		final Hold hold = (Hold) view.getTag();
		final ProductData productData = getItem(position);
		// Only the first image is shown, so every product needs at least one image; a path that
		// does not start with "http" (which also covers "https") gets the fixed host prepended.
		String furl = productData.getImages().get(0);
		if (!furl.startsWith("http"))
			furl = "http://www.app-host.example/" + furl;
		baseActivity.LoadImage(furl, hold.image, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				((ImageView) view).setImageResource(R.drawable.loading);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// A null bitmap leaves the loading drawable in place rather than a blank view.
				ImageView img = (ImageView) view;
				if (loadedImage == null)
					img.setImageResource(R.drawable.loading);
				else
					img.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
		hold.content.setText(productData.getName());
		// A recycled row is unchecked quietly first, so that the check below always reaches this
		// row's listener for a product in the room.
		hold.choose.setOnCheckedChangeListener(null);
		hold.choose.setChecked(false);
		hold.choose.setTag(productData.getId());
		hold.choose
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						String pId = (String) buttonView.getTag();
						// Checking adds the product and sets inRoom to true, and unchecking does
						// the reverse; the contains guards make a repeated callback with the same
						// state a no-op.
						if (isChecked) {
							if (!chooseList.contains(productData)) {
								chooseList.add(productData);
								productData.setInRoom(true);
							}
						} else {
							if (chooseList.contains(productData)) {
								chooseList.remove(productData);
								productData.setInRoom(false);
							}
						}
					}
				});
		// The box was just cleared, so this call fires the listener only when isInRoom is true.
		// Example: a product already in the room is bound, the box turns checked, and the product
		// is added to chooseList if absent.
		hold.choose.setChecked(productData.isInRoom());
	}

	/**
	 * View holder for adapter_new_room: the product image, its name and the choose checkbox.
	 */
	class Hold {
		ImageView image;
		TextView content;
		CheckBox choose;
	}
}
