/*
 * Binds a numbered list of AttData rows in one of two modes. In checkbox mode, ticking a row
 * writes its own flag back into that data item. In the other mode a drag handle is shown in place
 * of the checkbox. setChoose switches the mode but does not refresh the list, so rows already
 * drawn keep their old look until they are bound again. getList exposes the backing list so
 * callers can read the flags that were ticked.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.AttData;
import com.solrolin.framework.AdapterImpl;

import java.util.List;

public class AddMenuAdapter extends AdapterImpl<AttData> {
	private boolean isChoose;

	public AddMenuAdapter(List<AttData> list, Context context) {
		super(list, context);
		this.isChoose = true;
	}

	@Override
	public int getViewId(int position) {
		return R.layout.adapter_add_menu;
	}

	@Override
	public Object getHold() {

		return new Hold();
	}

	@Override
	public void initView(View convertView, int position) {
		Hold hold = (Hold) convertView.getTag();
		final AttData data = getItem(position);

		// The index is one-based and zero-padded to two digits: position 0 shows "01", position 9
		// shows "10", and position 99 shows "100".
		String st = "" + (position + 1);
		if (st.length() == 1) {
			st = "0" + st;
		}
		hold.index.setText(st);
		hold.name.setText(data.getName());

		// The listener is attached before setChecked below, so the check that fires on a recycled
		// view reaches this row's data and not the row the view was last bound to.
		hold.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// setChecked(data.isOwn()) fires this listener with the value the item
						// already holds, so the guard keeps that rebind from counting as a change.
						if (isChecked != data.isOwn()) {
							data.setOwn(isChecked);
						}
					}
				});

		if (isChoose) {

			hold.checkBox.setVisibility(View.VISIBLE);
			hold.checkBox.setChecked(data.isOwn());
			hold.drag_handle.setVisibility(View.GONE);
		} else {
			hold.drag_handle.setVisibility(View.VISIBLE);
			hold.checkBox.setVisibility(View.GONE);

		}

	}

	class Hold {
		TextView index, name;
		CheckBox checkBox;
		ImageView drag_handle;
	}

	public void setChoose(boolean isChoose) {
		this.isChoose = isChoose;
	}

	public boolean isChoose() {
		return this.isChoose;
	}

	public List<AttData> getList() {
		return this.list;

	}

}
