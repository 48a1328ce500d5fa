/*
 * Lists ImageFloder folders for an image chooser. Each row shows the folder's name, a thumbnail of
 * its first image loaded from the local file path, and a count followed by the choose_num string.
 * The public index field marks one row with the choose icon.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.ImageFloder;
import com.solrolin.framework.AdapterImpl;

import java.util.List;

public class CommonAdapter extends AdapterImpl<ImageFloder> {

	protected LayoutInflater mInflater;
	protected Context mContext;
	protected List<ImageFloder> mDatas;
	/**
	 * Defaults to 0, so the first folder is marked until a caller changes it and refreshes the
	 * list.
	 */
	public int index = 0;

	public CommonAdapter(List<ImageFloder> list, Context context) {
		super(list, context);

	}

	@Override
	public int getViewId(int position) {
		return R.layout.adapter_dir_item;
	}

	@Override
	public Object getHold() {
		return new Hold();
	}

	@Override
	public void initView(View convertView, int position) {
		Hold hold = (Hold) convertView.getTag();
		ImageFloder floder = getItem(position);

		hold.id_dir_item_name.setText(floder.getName());
		hold.id_dir_item_name.setText(floder.getName());
		baseActivity.LoadImage("file://" + floder.getFirstImagePath(),
				hold.id_dir_item_image);

		// A folder whose dir is empty shows no count text.
		if (floder.getDir().equals("")) {
			hold.id_dir_item_count.setText("");
		} else {
			hold.id_dir_item_count.setText(floder.getCount()
					+ baseActivity.getResources().getString(R.string.choose_num));
		}

		if (index == position) {
			hold.choose.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space reserved on unmarked rows.
			hold.choose.setVisibility(View.INVISIBLE);
		}
	}

	class Hold {
		ImageView id_dir_item_image;
		TextView id_dir_item_name, id_dir_item_count;
		ImageView choose;
	}
}
