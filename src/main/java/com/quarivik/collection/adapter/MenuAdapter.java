/*
 * Shows category types in the menu with a marker icon on the selected one. Tapping a type selects
 * it, closes the menu and asks the current MainPageFragment to show products of that type.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.TypeData;
import com.quarivik.collection.fragment.MainPageFragment;
import com.quarivik.collection.ui.MainActivity;
import com.solrolin.framework.AdapterImpl;

import java.util.List;

/**
 * menu适配器
 *
 */
public class MenuAdapter extends AdapterImpl<TypeData> {

	/**
	 * Position of the selected row; it starts at 0, so the first type is marked before any tap.
	 */
	public int index = 0;

	public MenuAdapter(List<TypeData> list, Context context) {
		super(list, context);
	}

	@Override
	public int getViewId(int position) {
		return R.layout.adapter_menu;
	}

	@Override
	public Object getHold() {
		return new Hold();
	}

	@Override
	public void initView(View convertView, final int position) {
		Hold hold = (Hold) convertView.getTag();
		TypeData type = getItem(position);

		hold.name.setText(type.getName());
		hold.name.setTextColor(baseActivity.getResources().getColor(
				R.color.menu_search_text_color));
		// Only the row whose position equals index shows its icon; the others use INVISIBLE, so
		// each row keeps the icon's space and the same layout.
		if (index == position) {
			hold.icon.setVisibility(View.VISIBLE);
		} else {
			hold.icon.setVisibility(View.INVISIBLE);
		}
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				index = position;
				notifyDataSetChanged();// 改变选中
				((MainActivity) baseActivity).OpenMenu(false);
				TypeData data = list.get(position);
				MainPageFragment fragment = (MainPageFragment) baseActivity
						.getOldFragment();
				fragment.showProductWithType(data);
			}
		});
	}

	class Hold {
		TextView name;
		View icon;
	}

}
