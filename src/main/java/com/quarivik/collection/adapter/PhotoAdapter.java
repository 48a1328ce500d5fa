package com.quarivik.collection.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.quarivik.collection.R;
import com.quarivik.collection.fragment.ChooseFragment;
import com.solrolin.framework.AdapterImpl;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhotoAdapter extends AdapterImpl<String> {
	/**
	 * Static, so the selection is shared by every PhotoAdapter instance and outlives any one of
	 * them; entries are always full paths.
	 */
	public static List<String> mSelectedImage = new LinkedList<String>();
	/**
	 * 传过来的完整路径
	 */
	private String mDirPath;
	/**
	 * 相对路径
	 */
	private String rMDirPath;

	/**
	 * Returns a copy and then clears the shared selection, so a second call returns an empty list.
	 */
	public List<String> getSelectList() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < mSelectedImage.size(); i++) {
			list.add(mSelectedImage.get(i));
		}
		mSelectedImage.clear();
		return list;
	}

	/**
	 * Replaces the whole selection with the given paths and redraws, so restored picks show as
	 * selected.
	 */
	public void addSelectList(List<String> list) {
		mSelectedImage.clear();
		for (int i = 0; i < list.size(); i++) {
			mSelectedImage.add(list.get(i));
		}
		PhotoAdapter.this.notifyDataSetChanged();
	}

	public void clearSelectList() {
		mSelectedImage.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * With the default of 0, every tap on an unselected photo hits the limit toast until setMax is
	 * called.
	 */
	private int max = 0;

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	/**
	 * An empty mDirPath means directories are looked up per position from ChooseFragment. The
	 * parameters are (context, list), while the superclass takes (list, context).
	 */
	public PhotoAdapter(Context context, List<String> list, String mDirPath) {
		super(list, context);
		this.mDirPath = mDirPath;
	}

	@Override
	public int getViewId(int position) {
		return R.layout.grid_item;
	}

	@Override
	public Object getHold() {
		return new Hold();
	}

	@Override
	public void initView(View view, final int position) {
		Hold hold = (Hold) view.getTag();
		final String item = getItem(position);
		// 选择框
		final ImageView mImageView = hold.id_item_image;
		final ImageView mSelect = hold.id_item_select;
		// The camera tile returns early, so it never takes part in loading or selection, and its
		// selection marker is hidden.
		if (item == null) {
			mImageView.setImageResource(R.drawable.takephoto);
			mImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isInChooseFragment()) {
						((ChooseFragment) baseActivity.getOldFragment())
								.getImageChooseUtil().showChoose(true,
										baseActivity);
					}
				}
			});
			mSelect.setVisibility(View.INVISIBLE);
			return;
		}
		// Placeholders and the marker are reset first because the view may be recycled from
		// another photo.
		mSelect.setVisibility(View.VISIBLE);
		mImageView.setImageResource(R.drawable.pictures_no);
		mSelect.setImageResource(R.drawable.picture_unselected);
		// With no fixed directory, the row's directory comes from ChooseFragment; outside that
		// fragment the bind stops here, leaving only the placeholders.
		if (mDirPath.equals("")) {
			if (isInChooseFragment()) {
				rMDirPath = ((ChooseFragment) baseActivity.getOldFragment())
						.getDirpath(position);
			} else
				return;
		} else {
			rMDirPath = mDirPath;
		}
		// 测量图片
		LayoutParams lp = mImageView.getLayoutParams();
		// A width of 0 or less means the cell has not been laid out yet. The load is posted to the
		// handler so the measured width can be stored first, since loadPhoto scales against the
		// layout width.
		if (lp.width <= 0) {
			final String pathFinal = item;
			baseActivity.getHandler().post(new Runnable() {
				@Override
				public void run() {
					LayoutParams lp = mImageView.getLayoutParams();
					lp.width = mImageView.getMeasuredWidth();
					mImageView.setLayoutParams(lp);
					if (isAllPath(pathFinal))
						loadPhoto("file://" + pathFinal, mImageView);
					else
						loadPhoto(
								"file://" + rMDirPath + "/" + pathFinal,
								mImageView);
				}
			});
		} else {
			if (isAllPath(item))
				loadPhoto("file://" + item, mImageView);
			else
				loadPhoto(
						"file://" + rMDirPath + "/" + item,
						mImageView);
		}

		// 设置ImageView的点击事件 设置选择的状态
		mImageView.setColorFilter(null);
		mImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isInChooseFragment()) {
					if (!mDirPath.equals("")) {
						rMDirPath = mDirPath;
					}
					// 已经选择过的图片（根据路径寻找是否已经选择过）如果选择过 就移除
					// 否则把该图片路径添加到集合中去
					// 并且给ImageView加上标志
					String path = "";
					if (isAllPath(item))
						path = item;
					else
						path = rMDirPath + "/" + item;
					// A tap removes a path that is already selected; otherwise it adds the path
					// unless the list has already reached max.
					if (mSelectedImage.contains(path)) {
						mSelectedImage.remove(path);
						mSelect.setImageResource(R.drawable.picture_unselected);
						mImageView.setColorFilter(null);
					} else {
						if (mSelectedImage.size() >= max) {
							String st = baseActivity
									.getResources()
									.getString(R.string.choose_all_photo_toast);
							// Every letter x in the string resource is replaced by max; for
							// example, max 9 with 9 already chosen shows the toast with 9 and adds
							// nothing.
							st = st.replace("x", max + "");
							baseActivity.showToast(st);
							return;
						}
						if (isAllPath(item))
							mSelectedImage.add(item);
						else
							mSelectedImage.add(rMDirPath + "/"
									+ item);
						mSelect.setImageResource(R.drawable.pictures_selected);
						// A tint with alpha 0x77 (about 47% opaque black) darkens selected photos;
						// the tint is cleared again on deselect.
						mImageView.setColorFilter(Color.parseColor("#77000000"));
					}
					((ChooseFragment) baseActivity.getOldFragment())
							.setSelectNum(mSelectedImage.size());
				}
			}
		});
		// 路径(全路径或 目录/文件名)
		String st = "";
		if (isAllPath(item)) {
			st = item;
		} else {
			st = rMDirPath + "/" + item;
		}
		// 根据全路径 判断选择集合中是否存在该图片 存在给予相应的标志
		if (mSelectedImage.contains(st)) {
			mSelect.setImageResource(R.drawable.pictures_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		} else {
			mSelect.setImageResource(R.drawable.picture_unselected);
			mImageView.setColorFilter(null);
		}
	}

	/**
	 * ChooseFragment-only actions such as the camera tile, selection and the directory lookup
	 * check this before casting.
	 */
	public boolean isInChooseFragment() {
		return baseActivity.getOldFragment() instanceof ChooseFragment;
	}

	/**
	 * Scales the loaded bitmap by the larger of the width and height ratios so it covers the cell.
	 * Example: a 200x200 cell and a 400x100 bitmap give vX 0.5 and vY 2, so the scale is 2 and the
	 * result is 800x200.
	 */
	public void loadPhoto(String path, final ImageView imageView) {
		baseActivity.LoadImage(path, imageView, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {

				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					Matrix matrix = new Matrix();
					LayoutParams lp = imageView.getLayoutParams();
					float vX = (float) lp.width / (float) (loadedImage.getWidth());
					float vY = (float) lp.height / (float) (loadedImage.getHeight());
					if (!(vY < vX)) {
						vX = vY;
					}
					matrix.postScale(vX,vX); //长和宽放大缩小的比例
					Bitmap resizeBmp = Bitmap.createBitmap(loadedImage,0,0,loadedImage.getWidth(),loadedImage.getHeight(),matrix,true);
					imageView.setImageBitmap(resizeBmp);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
	}

	/**
	 * An item counts as a full path when no fixed directory was given, when rMDirPath is unset, or
	 * when the item contains rMDirPath. For example, with "/sdcard/DCIM", "/sdcard/DCIM/a.jpg" is
	 * used as is, while "a.jpg" becomes "/sdcard/DCIM/a.jpg".
	 */
	private boolean isAllPath(String item) {
		return "".equals(mDirPath) || rMDirPath == null
				|| item.contains(rMDirPath);
	}

	/**
	 * View holder for grid_item: the photo and its selection marker.
	 */
	class Hold {
		ImageView id_item_image, id_item_select;
	}
}
