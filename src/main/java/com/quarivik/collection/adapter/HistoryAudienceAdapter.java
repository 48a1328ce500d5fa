/*
 * Lists recent visitors using the same adapter_fans row layout as the fan list, and adds a visible
 * care_time line that shows each visitor's num between two string resources. The rest of the
 * binding matches the fan list: a full avatar URL with the user_img placeholder, name and
 * signature, and a tap that opens the user's own museum or another user's museum through the
 * current CollectionBaseFragment.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.FansData;
import com.quarivik.collection.fragment.CollectionBaseFragment;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.OtherMuseumFragment;
import com.quarivik.collection.view.CustomImageView;
import com.solrolin.framework.AdapterImpl;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

/**
 * 最近的访客列表适配器
 *
 */
public class HistoryAudienceAdapter extends AdapterImpl<FansData> {

	public HistoryAudienceAdapter(List<FansData> list, Context context) {
		super(list, context);
	}

	@Override
	public int getViewId(int position) {
		return R.layout.adapter_fans;
	}

	@Override
	public Object getHold() {
		return new Hold();
	}

	@Override
	public void initView(View convertView, final int position) {
		Hold hold = (Hold) convertView.getTag();
		final FansData data = getItem(position);
		String url = data.getPhoto();
		// A null photo skips the prefix step and reaches LoadImage as null.
		if (url!=null&&!url.startsWith("http"))
			url = "http://www.sample-host.example/" + url;
		// care_time is set visible on every bind, so the line shows in each row.
		hold.care_time.setVisibility(View.VISIBLE);
		baseActivity.LoadImage(url, hold.user_image, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View v) {
				((CustomImageView)v).setImageResource(R.drawable.user_img);
			}

			@Override
			public void onLoadingFailed(String imageUri, View v, FailReason failReason) {}

			@Override
			public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
				CustomImageView img = (CustomImageView) v;
				if (bitmap != null && bitmap.getWidth() >= 0
						&& bitmap.getHeight() >= 0) {
					img.setImageBitmap(bitmap);
				} else {
					img.setImageResource(R.drawable.user_img);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View v) {}
		});
		hold.user_name.setText(data.getName());
		hold.user_sign.setText(data.getSign());
		// The text joins history_hint, then num, then history_num_hint; a num of 3 gives the first
		// string, then "3", then the second string.
		hold.care_time.setText(baseActivity.getResources().getString(R.string.history_hint)+data.getNum()+baseActivity.getResources().getString(R.string.history_num_hint));
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The entry is read again at tap time rather than using the final data captured at
				// bind.
				FansData data = getItem(position);
				bundle.putString("uid", data.getId()+"");
				// The id as a string, the same value as under "uid", decides between the own page
				// with user data and another user's page.
				if (((CollectionBaseFragment)baseActivity.getOldFragment()).isOwn(data.getId()+"")) {
					bundle.putSerializable("data", ((CollectionBaseFragment) baseActivity.getOldFragment()).getBaseApplication().getUserData());
					baseActivity.add(NewMuseumFragment.class, bundle);
				}else {
					baseActivity.add(OtherMuseumFragment.class, bundle);
				}
			}
		});
	}

	class Hold {
		CustomImageView user_image;
		TextView user_name;
		TextView user_sign;
		TextView care_time;
	}
}
