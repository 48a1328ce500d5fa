/*
 * Builds the popup around a ready-made view and fills its list with a CommonAdapter over the
 * folder list; the adapter's index field marks the chosen row. Focusable is passed as true, so the
 * list receives taps and keys. setOnImageDirSelected must be called before the first tap, since
 * the click handler calls the listener without a null check.
 */
package com.quarivik.collection.view;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.CommonAdapter;
import com.quarivik.collection.data.ImageFloder;

import java.util.List;

/**
 * Popup listing the photo folders. convertView (layout list_dir) holds the ListView
 * id_list_dir and must be inflated from the activity, which CommonAdapter needs. A tap marks the
 * folder and hands it to the OnImageDirSelected listener, which dismisses the popup.
 */
public class ListImageDirPopupWindow extends PopupWindow {
	private CommonAdapter adapter;
	private OnImageDirSelected mImageDirSelected;

	public ListImageDirPopupWindow(int width, int height, List<ImageFloder> datas, View convertView) {
		super(convertView, width, height, true);
		// A background lets a touch outside the popup dismiss it.
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		ListView listView = (ListView) convertView.findViewById(R.id.id_list_dir);
		adapter = new CommonAdapter(datas, convertView.getContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row mark changes before the listener runs, so it is already current the next
				// time the popup is shown.
				adapter.index = position;
				adapter.notifyDataSetChanged();
				mImageDirSelected.selected(adapter.getItem(position));
			}
		});
	}

	public void setOnImageDirSelected(OnImageDirSelected mImageDirSelected) {
		this.mImageDirSelected = mImageDirSelected;
	}

	public interface OnImageDirSelected {
		void selected(ImageFloder floder);
	}
}
