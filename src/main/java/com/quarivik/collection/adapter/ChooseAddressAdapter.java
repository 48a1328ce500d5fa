/*
 * First step of an address picker, listing nations. A tap looks in the app-wide city data for
 * provinces of that nation and, if any exist, opens the province step. Otherwise the nation name
 * becomes the previous fragment's arguments, the chosen nation moves to the top of the list, and
 * the picker goes back. With checkFirst set the top row carries the chosen mark, so after a choice
 * the mark lands on the nation just picked.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.ChooseCityData;
import com.quarivik.collection.fragment.ChooseAddressProvinceFragment;
import com.quarivik.collection.fragment.EditUserInfoFragment;
import com.quarivik.collection.fragment.RegisterSecondFragment;
import com.quarivik.collection.ui.CollectionApplication;
import com.solrolin.framework.AdapterImpl;

import java.util.List;

public class ChooseAddressAdapter extends AdapterImpl<ChooseCityData.Nation> {

	private boolean checkFirst;

	public boolean isCheckFirst() {
		return checkFirst;
	}

	public void setCheckFirst(boolean checkFirst) {
		this.checkFirst = checkFirst;
	}

	public ChooseAddressAdapter(List<ChooseCityData.Nation> list,
			Context context, boolean checkFirst) {
		super(list, context);
		this.checkFirst = checkFirst;
	}

	@Override
	public int getViewId(int position) {
		return R.layout.item_choose_address;
	}

	@Override
	public Object getHold() {
		return new Hold();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ChooseCityData.Nation getItem(int position) {
		return list.get(position);
	}

	@Override
	public void initView(View convertView, final int position) {
		Hold hold = (Hold) convertView.getTag();
		hold.city.setText(list.get(position).getName());
		// Only row 0 can show the mark, which matches the move-to-front done on selection.
		if (position == 0 && checkFirst) {
			hold.was_choose.setVisibility(View.VISIBLE);
		} else {
			hold.was_choose.setVisibility(View.GONE);
		}

		hold.was_choose_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String nationID = list.get(position).getId();
				List<ChooseCityData.Province> provinces = ((CollectionApplication) baseActivity
						.getBaseApplication()).getChooseCityData()
						.getProvince();
				// nation has provinces: go on to the province list
				for (ChooseCityData.Province province : provinces) {
					// The first province whose nid equals the nation id is enough to open the
					// province step. A nation with no provinces falls through and finishes here.
					if (province.getNid().equals(nationID)) {
						Bundle bundle = new Bundle();
						bundle.putString("nationID", nationID);
						bundle.putString("nation", list.get(position).getName());
						// isEdit tells later steps where to return: to EditUserInfoFragment when
						// it is the previous fragment, and to RegisterSecondFragment otherwise.
						if (baseActivity.getFramentPrevious() instanceof EditUserInfoFragment) {
							bundle.putBoolean("isEdit", true);
						} else {

							bundle.putBoolean("isEdit", false);
						}
						baseActivity.add(ChooseAddressProvinceFragment.class,
								bundle);
						return;
					}
				}

				Bundle bundle = new Bundle();

				bundle.putString("nation", list.get(position).getName());

				if (baseActivity.getFramentPrevious() instanceof EditUserInfoFragment) {
					EditUserInfoFragment fragment = (EditUserInfoFragment) baseActivity
							.getFramentPrevious();
					// setArguments gives the previous fragment a bundle holding only the nation
					// name.
					fragment.setArguments(bundle);
					
					// Moves the choice to the front. For example, choosing position 3 puts that
					// nation at 0 and shifts rows 0 to 2 down by one.
					list.add(0,list.remove(position));
					notifyDataSetChanged();
					
					baseActivity.back();
				} else {
					// Any previous fragment other than EditUserInfoFragment is cast to
					// RegisterSecondFragment here.
					RegisterSecondFragment fragment = (RegisterSecondFragment) baseActivity
							.getFramentPrevious();
					fragment.setArguments(bundle);
					
					list.add(0,list.remove(position));
					notifyDataSetChanged();

					baseActivity.back();
				}
			}
		});
	}

	class Hold {
		TextView city, was_choose;
		RelativeLayout was_choose_layout;
	}
}
