/*
 * Shows the phone number passed in the bundle under "phone" as the number already bound, and
 * tapping the phone row opens BindFragment with dontNeedPwd set to true.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarivik.collection.R;

public class WasBindFragment extends CollectionBaseFragment {
	
	private TextView targetPhone;
	private String phone;
	
	@Override
	public int getTitleId() {
		return R.string.register_was_bind_title;
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_was_bind;
	}

	@Override
	protected void initView() {
		super.initView();
		findView();
		setOnClick();
		// The bundle carries the caller's arguments; a missing "phone" key leaves phone null.
		Bundle b = getBundle();
		phone = b.getString("phone");
		// A null or empty phone leaves the layout's default text in place.
		if (phone != null && !"".equals(phone))
			targetPhone.setText(phone);
	}

	private void setOnClick() {
		getView(R.id.phone_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putBoolean("dontNeedPwd", true);
				baseactivity.add(BindFragment.class, b);
			}
		});
	}
	
	private void findView() {
		targetPhone = (TextView) getView(R.id.target_phone);
	}
}
