/*
 * Lays out a letter conversation in two row types: letters whose uid matches the signed-in user
 * use the right-hand layout, and all others use the left-hand one. The user id is cached at
 * construction and reread on every notifyDataSetChanged. Each row shows an avatar, with a default
 * image while loading, and the letter content.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.LetterData;
import com.quarivik.collection.ui.CollectionApplication;
import com.quarivik.collection.view.CustomImageView;
import com.solrolin.framework.AdapterImpl;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class SendLetterAdapter extends AdapterImpl<LetterData> {
	/**
	 * Cached signed-in user id that every getViewId and getItemViewType call compares against.
	 */
	private String uid;

	public SendLetterAdapter(List<LetterData> list, Context context) {
		super(list, context);
		// The user id is read after super(), which relies on the superclass having set
		// baseActivity.
		uid = ((CollectionApplication) baseActivity.getBaseApplication())
				.getUserData().getId();
	}

	@Override
	public int getViewId(int position) {
		LetterData data = getItem(position);
		// Must agree with getItemViewType, so that a recycled view always has the layout its type
		// implies; a null uid on a letter would throw here.
		if (data.getUid().equals(uid))
			return R.layout.adapter_send_letter_right;
		else
			return R.layout.adapter_send_letter_left;
	}

	@Override
	public Object getHold() {
		return new Hold();
	}

	@Override
	public void initView(View view, int position) {
		Hold hold = (Hold) view.getTag();
		LetterData data = getItem(position);
		// The default user image is shown while loading and again when a load completes with a
		// null bitmap.
		baseActivity.LoadImage(data.getuPhoto(), hold.user_image,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						((CustomImageView) view)
								.setImageResource(R.drawable.user_img);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						CustomImageView img = (CustomImageView) view;
						if (loadedImage != null && view != null
								&& loadedImage.getWidth() >= 0
								&& loadedImage.getHeight() >= 0) {
							img.setImageBitmap(loadedImage);
						} else {
							img.setImageResource(R.drawable.user_img);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
		hold.content.setText(data.getContent());
	}

	@Override
	public int getItemViewType(int position) {
		LetterData data = getItem(position);
		// Type 0 is the user's own letter and type 1 is anyone else's, matching the two layouts in
		// getViewId.
		return data.getUid().equals(uid) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		// Exactly the two types returned by getItemViewType, so ListView keeps a separate recycle
		// pool for left and right rows.
		return 2;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// The cached id is refreshed so that a change of signed-in user moves letters to the
		// correct side; the refresh runs after the superclass has sent its notification.
		uid = ((CollectionApplication) baseActivity.getBaseApplication())
				.getUserData().getId();
	}

	/**
	 * Holder shared by both layouts, so each must provide user_image and content.
	 */
	class Hold {
		ImageView user_image;
		TextView content;
	}
}
