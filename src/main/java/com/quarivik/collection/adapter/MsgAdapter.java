/*
 * Binds message rows to a list item layout. Each row shows an avatar, a name, content text and a
 * formatted time, plus an unread badge used only by letter rows. Tapping a letter row from another
 * user opens SendLetterFragment, moves that row's unread count off the application's total and
 * sets it to zero. Rows for failed product or dynamic uploads show a retry/ignore bar. Both
 * buttons remove the message from the application's failure store and from this adapter's list,
 * and retry also asks MainActivity to resend by product id.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.MsgData;
import com.quarivik.collection.fragment.SendLetterFragment;
import com.quarivik.collection.ui.CollectionApplication;
import com.quarivik.collection.ui.CollectionBaseActivity;
import com.quarivik.collection.ui.MainActivity;
import com.quarivik.collection.view.CustomImageView;
import com.solrolin.framework.AdapterImpl;
import com.solrolin.framework.Util;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class MsgAdapter extends AdapterImpl<MsgData> {
	/**
	 * Passed to every avatar view's setType on each bind; it starts at 0, and a new value reaches
	 * only rows bound after setCustomType is called.
	 */
	private int customType = 0;

	public MsgAdapter(List<MsgData> list, Context context) {
		super(list, context);
	}

	@Override
	public int getViewId(int position) {
		return R.layout.adapter_msg;
	}

	@Override
	public Object getHold() {
		return new Hold();
	}

	@Override
	public void initView(View view, int position) {
		// The row's Hold is read back from the view tag, so the tag must carry a Hold of this
		// class.
		Hold hold = (Hold) view.getTag();
		final MsgData data = getItem(position);
		if (data.getType() == MsgData.LETTER_TYPE) {
			// The badge visibility is decided from the text actually set, so an empty unread
			// string hides the badge.
			hold.num.setText(data.getUnReadNumString());
			if (hold.num.getText().toString().equals("")) {
				hold.num.setVisibility(View.GONE);
			} else {
				hold.num.setVisibility(View.VISIBLE);
			}
		} else {
			// Non-letter rows always hide the badge, because a recycled view may still show one
			// from a letter row.
			hold.num.setVisibility(View.GONE);
		}
		hold.user_image.setType(customType);
		// When a load starts, the default user image is shown so a recycled row does not flash the
		// previous avatar; a completed load with a null bitmap falls back to the same image.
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
		hold.user_name.setText(data.getuName());
		hold.user_sign.setText(data.getContent());
		hold.care_time.setText(Util.timeToString(data.getAddtime(),
				baseActivity));
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (data.getType() == MsgData.LETTER_TYPE) {
					// The uid is turned into a string before it is compared, so a letter from the
					// signed-in user does nothing on tap.
					if (("" + data.getUid())
							.equals(((CollectionApplication) baseActivity
									.getBaseApplication()).getUserData()
									.getId()))
						return;
					Bundle bundle = new Bundle();
					bundle.putString("uid", "" + data.getUid());
					bundle.putString("name", data.getuName());
					// isChange is taken before the count is zeroed, so it is true only when this
					// row had unread letters.
					bundle.putBoolean("isChange", data.getUnReadNum() != 0);
					// Example: the application total is 5 and the row has 2, so the total becomes
					// 3; the row is then zeroed, so a second tap subtracts 0.
					int num = ((CollectionBaseActivity) baseActivity)
							.getBaseApplication().getUnReNum();
					((CollectionBaseActivity) baseActivity)
							.getBaseApplication().setUnReNum(
									num - data.getUnReadNum());
					data.setUnReadNum(0);
					MsgAdapter.this.notifyDataSetChanged();
					baseActivity.add(SendLetterFragment.class, bundle);
				}
			}
		});
		// Only the three upload-failure types get the retry/ignore bar; every other type hides it,
		// which also clears a bar left on a recycled view.
		if (data.getType() == MsgData.ADD_PRODUCT_TYPE || data.getType() == MsgData.ADD_DYNAMIC_TYPE
				|| data.getType() == MsgData.EDIT_PRODUCT_TYPE) {
			hold.retry_lay.setVisibility(View.VISIBLE);
		} else
			hold.retry_lay.setVisibility(View.GONE);
		// The cast requires the adapter to be hosted in MainActivity; the row is removed from both
		// the failure store and the list before the redraw.
		hold.retry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((CollectionApplication) baseActivity.getBaseApplication())
						.removeFail(data);
				((MainActivity) baseActivity).reTry(data.getpId());
				list.remove(data);
				MsgAdapter.this.notifyDataSetChanged();
			}
		});
		// Same as retry but without resending: the failed item is simply dropped from the store
		// and the list.
		hold.ignore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((CollectionApplication) baseActivity.getBaseApplication())
						.removeFail(data);
				list.remove(data);
				MsgAdapter.this.notifyDataSetChanged();
			}
		});
	}

	/**
	 * View holder filled from the adapter_msg layout; retry_lay wraps the retry and ignore
	 * buttons.
	 */
	class Hold {
		TextView care_time, user_name, user_sign, num;
		CustomImageView user_image;
		View retry_lay, retry, ignore;
	}

	public void setCustomType(int customType) {
		this.customType = customType;
	}

}
