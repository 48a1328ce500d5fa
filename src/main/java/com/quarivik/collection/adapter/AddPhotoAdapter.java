/*
 * Feeds a photo grid capped at nine pictures, with an extra add cell while fewer than nine are
 * present. Each photo cell loads its image and applies the item's stored rotation. It also offers
 * rotate and delete actions. The add cell opens ChooseFragment with the local photos already
 * picked and how many more will fit. Deletion goes to AddTreasureStepFirstFragment when that is
 * the old fragment, and is done on this adapter's list otherwise.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.PhotoInfo;
import com.quarivik.collection.fragment.AddTreasureStepFirstFragment;
import com.quarivik.collection.fragment.ChooseFragment;
import com.quarivik.collection.fragment.RoteFragment;
import com.quarivik.collection.view.WaterFallImageView;
import com.solrolin.framework.AdapterImpl;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class AddPhotoAdapter extends AdapterImpl<PhotoInfo> {
	/**
	 * The last nonzero measured cell width; every cell is sized square from it.
	 */
	private int width = 0;
	private boolean isShowMainPhotoTitle;

	public AddPhotoAdapter(List<PhotoInfo> list, Context context) {
		super(list, context);
		isShowMainPhotoTitle = true;
	}

	@Override
	public int getViewId(int position) {
		return R.layout.adapter_addlist;
	}

	@Override
	public Object getHold() {
		return new Hold();
	}

	@Override
	public int getCount() {

		// one extra cell for the "add" button while fewer than 9 photos
		return super.getCount() < 9 ? super.getCount() + 1 : super.getCount();
	}

	@Override
	public void initView(final View convertView, final int position) {
		Hold hold = (Hold) convertView.getTag();
		int width = convertView.getMeasuredWidth();
		// A view that has not been laid out yet measures 0, so the last known width is kept rather
		// than shrinking the cell to nothing.
		if (width != 0) {
			this.width = width;
		}
		ViewGroup.LayoutParams para = hold.add_photo.getLayoutParams();
		para.width = this.width;
		para.height = this.width;

		hold.add_photo.setLayoutParams(para);

		// Add-cell test: with 4 photos getCount is 5, so position 4 is the add cell. With 9 photos
		// there is no add cell and every position is a photo.
		if (super.getCount() < 9 && position == (getCount() - 1)) {
			hold.add_lay.setVisibility(View.VISIBLE);
			hold.main_photo.setVisibility(View.GONE);
			hold.rotate_lay.setVisibility(View.INVISIBLE);

		} else {
			PhotoInfo info = getItem(position);
			final String url = info.getUrl();
			// The position is stored on the delete button so its click handler can read which item
			// to remove.
			hold.del_photo.setTag(position);
			// Only the first photo can carry the main-photo marker, and only while
			// isShowMainPhotoTitle is set.
			if (position == 0 && isShowMainPhotoTitle) {
				hold.main_photo.setVisibility(View.VISIBLE);
			} else {
				hold.main_photo.setVisibility(View.GONE);
			}
			hold.add_lay.setVisibility(View.GONE);
			hold.rotate_lay.setVisibility(View.VISIBLE);
			baseActivity.LoadImage(url, hold.add_photo,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap bitmap) {
							if (bitmap != null) {
								ImageView img = (ImageView) view;
								PhotoInfo info = getItem(position);
								// The rotation is applied to the decoded bitmap itself, so a 90
								// degree item swaps width and height before display.
								if (info.getRotion() != 0) {
									Matrix matrix = new Matrix();
									matrix.setRotate(info.getRotion());
									bitmap = Bitmap.createBitmap(bitmap, 0, 0,
											bitmap.getWidth(), bitmap.getHeight(),
											matrix, true);
								}

								// For URIs not starting with "http", the item records the size of
								// the rotated bitmap through setInfo.
								if (!imageUri.startsWith("http")) {
									info.setInfo(new int[] { bitmap.getWidth(),
											bitmap.getHeight() });
								}
								img.setImageBitmap(bitmap);
							}

						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});

		}

		hold.rotate_lay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only while the rotate layer is showing, which leaves out the add cell,
				// where it is INVISIBLE.
				if(v.getVisibility()!=View.INVISIBLE){
					ViewGroup viewgroup = (ViewGroup) v.getParent();
					WaterFallImageView view = (WaterFallImageView) viewgroup
							.getChildAt(0);
					PhotoInfo info = getItem(position);
					// The item is stamped with its current position before it is serialized under
					// "data" for RoteFragment.
					info.setIndex(position);
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", info);
					baseActivity.add(RoteFragment.class, bundle);
				}
			}
		});

		hold.del_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int num = (Integer) v.getTag();
				// When the old fragment is AddTreasureStepFirstFragment, it removes the photo by
				// index; otherwise the item is removed from this adapter's list and the grid
				// redrawn.
				if(baseActivity.getOldFragment() instanceof AddTreasureStepFirstFragment){
					((AddTreasureStepFirstFragment)baseActivity.getOldFragment()).delPhoto(num);
				}else{
					list.remove(num);
					notifyDataSetChanged();
				}
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the add cell opens the chooser. The loop splits photos into remote ones,
				// counted in j, and local ones, whose getReUrl values are collected.
				if (getListCount() < 9 && position == (getCount() - 1)) {
					Bundle bundle = new Bundle();
					int i = 0, j = 0;
					ArrayList<String> temp = new ArrayList<String>();
					for (; i < getListCount(); i++) {
						PhotoInfo info = getItem(i);
						if (info.getUrl().startsWith("http")) {
							j++;
						} else {
							temp.add(info.getReUrl());
						}
					}
					bundle.putStringArrayList("data", temp);
					// Example: 2 http photos and 3 local ones give "data" holding the 3 local
					// re-urls and a "max" of 7.
					bundle.putInt("max", 9 - j);
					baseActivity.add(ChooseFragment.class, bundle);
				}
			}
		});
	}

	class Hold {
		View lay, add_lay, rotate_lay, main_photo, del_photo;
		WaterFallImageView add_photo;
	}

	public int getListCount() {
		return super.getCount();
	}
	public void setShowMainPhotoTitle(boolean isShowMainPhotoTitle) {
		this.isShowMainPhotoTitle = isShowMainPhotoTitle;
	}

}
