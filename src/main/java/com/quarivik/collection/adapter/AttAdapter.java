/*
 * Shows AttData names as a single-choice list, shading the selected row and remembering it in
 * attdata. Tapping the selected row clears the choice. Tapping another row clears every flag and
 * selects that row. When the previous fragment is AddTreasureStepSecondFragment, it then hands
 * that fragment the choice along with type and goes back.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.AttData;
import com.quarivik.collection.fragment.AddTreasureStepSecondFragment;
import com.solrolin.framework.AdapterImpl;

import java.util.List;

public class AttAdapter extends AdapterImpl<AttData> {
	/**
	 * Set through setType and passed unchanged as the first argument of enter().
	 */
	public int type;
	private AttData attdata;

	public AttAdapter(List<AttData> list, Context context) {
		super(list, context);

	}

	@Override
	public int getViewId(int position) {
		return R.layout.adapter_select_att;
	}

	@Override
	public Object getHold() {
		return new Hold();
	}

	@Override
	public void initView(final View convertView, final int position) {
		Hold hold = (Hold) convertView.getTag();
		final AttData data = getItem(position);
		hold.name.setText(data.getName());
		if (data.isSelect()) {
			convertView.setBackgroundResource(R.color.menu_left_bg);
			// Binding also records a selected row, so a preselected item shows up in attdata once
			// its row has been drawn.
			attdata = data;
		} else {
			convertView.setBackgroundResource(R.color.white);
		}
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AttData data = getItem(position);
				if (data.isSelect()) {
					data.setSelect(false);
					notifyDataSetChanged();
					attdata = null;
				} else {
					// Clearing every flag first keeps at most one item in the list selected.
					for (int i = 0; i < list.size(); i++) {
						list.get(i).setSelect(false);
					}
					data.setSelect(true);
					attdata = data;
					notifyDataSetChanged();
					if (baseActivity.getFramentPrevious() instanceof AddTreasureStepSecondFragment) {
						((AddTreasureStepSecondFragment) baseActivity
								.getFramentPrevious()).enter(type, data);
						baseActivity.back();
					}

				}

			}
		});

	}

	class Hold {
		TextView name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public AttData getAttdata() {

		return attdata;
	}

	/**
	 * Takes no argument and only clears the remembered choice to null.
	 */
	public void setAttdata() {
		attdata = null;
	}
}
