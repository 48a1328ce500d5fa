/*
 * Last step of the address picker, listing cities of the province chosen before. It carries the
 * nation and province names given at construction. A tap packs nation, province and city into a
 * bundle. It then returns through popToPreWithList to EditUserInfoFragment when isEdit is set, or
 * to RegisterSecondFragment otherwise.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.ChooseCityData;
import com.quarivik.collection.fragment.ChooseAddressNationFragment;
import com.quarivik.collection.fragment.ChooseAddressProvinceFragment;
import com.quarivik.collection.fragment.EditUserInfoFragment;
import com.quarivik.collection.fragment.RegisterSecondFragment;
import com.solrolin.framework.AdapterImpl;

import java.util.ArrayList;
import java.util.List;

public class ChooseAddressCityAdapter extends AdapterImpl<ChooseCityData.City> {

	private String chooseNation;
	private String chooseProvince;
	/**
	 * Set by the creating code through setEdit; while false, the result is routed to
	 * RegisterSecondFragment.
	 */
	private boolean isEdit;

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public ChooseAddressCityAdapter(List<ChooseCityData.City> list,
			Context context, String chooseNation, String chooseProvince) {
		super(list, context);
		this.chooseNation = chooseNation;
		this.chooseProvince = chooseProvince;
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
	public ChooseCityData.City getItem(int position) {
		return list.get(position);
	}

	@Override
	public void initView(View convertView, final int position) {
		Hold hold = (Hold) convertView.getTag();
		final ChooseCityData.City city = list.get(position);
		hold.city.setText(city.getName());
		// No city row is ever marked as chosen at this step.
		hold.was_choose.setVisibility(View.GONE);

		hold.was_choose_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("province", chooseProvince);
				bundle.putString("nation", chooseNation);
				bundle.putString("city", city.getName());

				// The class names of both earlier chooser steps are passed to popToPreWithList
				// together with the target fragment and the bundle.
				List<String> temps = new ArrayList<String>();
				temps.add(ChooseAddressNationFragment.class.getName());
				temps.add(ChooseAddressProvinceFragment.class.getName());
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
