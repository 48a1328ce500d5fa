/*
 * Middle step of the address picker, listing provinces for the nation chosen before. A tap checks
 * the app-wide city data for cities whose pid equals the province id. If one exists, it opens the
 * city step with the province id and name, the nation and isEdit. Otherwise the picker ends here,
 * returning nation and province through popToPreWithList to EditUserInfoFragment or
 * RegisterSecondFragment.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.ChooseCityData;
import com.quarivik.collection.fragment.ChooseAddressCityFragment;
import com.quarivik.collection.fragment.ChooseAddressNationFragment;
import com.quarivik.collection.fragment.EditUserInfoFragment;
import com.quarivik.collection.fragment.RegisterSecondFragment;
import com.quarivik.collection.ui.CollectionApplication;
import com.solrolin.framework.AdapterImpl;

import java.util.ArrayList;
import java.util.List;

public class ChooseAddressProvinceAdapter extends
		AdapterImpl<ChooseCityData.Province> {

	private String chooseNation;
	/**
	 * Forwarded to the city step so both steps return to the same fragment.
	 */
	private boolean isEdit;

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public ChooseAddressProvinceAdapter(List<ChooseCityData.Province> list,
			Context context, String chooseNation) {
		super(list, context);
		this.chooseNation = chooseNation;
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
	public ChooseCityData.Province getItem(int position) {
		return list.get(position);
	}

	@Override
	public void initView(View convertView, final int position) {
		Hold hold = (Hold) convertView.getTag();
		final ChooseCityData.Province province = list.get(position);
		hold.city.setText(province.getName());
		// No province row is ever marked as chosen at this step.
		hold.was_choose.setVisibility(View.GONE);

		hold.was_choose_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String pid = province.getId();
				List<ChooseCityData.City> citys = ((CollectionApplication) baseActivity
						.getBaseApplication()).getChooseCityData().getCity();
				// province has cities: go on to the city list
				for (ChooseCityData.City city : citys) {
					// The first city whose pid matches is enough to open the city step; a province
					// with no cities finishes here.
					if (city.getPid().equals(pid)) {
						Bundle bundle = new Bundle();
						bundle.putString("provinceID", pid);
						bundle.putString("province", province.getName());
						bundle.putString("nation", chooseNation);
						bundle.putBoolean("isEdit", isEdit);
						baseActivity.add(ChooseAddressCityFragment.class,
								bundle);
						return;
					}
				}

				Bundle bundle = new Bundle();
				bundle.putString("province", province.getName());
				// The bundle has no city key, so the receiving fragment gets only nation and
				// province.
				bundle.putString("nation", chooseNation);

				// Only the nation chooser's class name is listed here, whereas the city step lists
				// both the nation and province choosers.
				List<String> temps = new ArrayList<String>();
				temps.add(ChooseAddressNationFragment.class.getName());
				if (isEdit) {
					baseActivity.popToPreWithList(
							EditUserInfoFragment.class, bundle, temps);
				} else {
					baseActivity.popToPreWithList(
							RegisterSecondFragment.class, bundle, temps);
				}

			}
		});

	}

	class Hold {
		TextView city, was_choose;
		RelativeLayout was_choose_layout;
	}
}
