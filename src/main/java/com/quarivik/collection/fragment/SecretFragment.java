/*
 * Keeps a three-way phone privacy choice as three check boxes, mapped to the codes 0
 * (phone_all_check), 1 (phone_people_check) and 2 (people_private_check). The listeners keep one
 * box checked and fall back to phone_people_check when the last one is cleared. Each change goes
 * through submit(), which sends request 1043 with the chosen code unless it equals sent. onShow
 * loads the stored code into sent and the boxes, and getResult writes the checked box's code back
 * into the user data.
 */
package com.quarivik.collection.fragment;

import android.os.Message;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quarivik.collection.R;

import java.util.ArrayList;
import java.util.List;

public class SecretFragment extends CollectionBaseFragment {
	private CheckBox phone_all_check, phone_people_check, people_private_check;
	/**
	 * The value last sent, or the stored one when the screen is shown.
	 */
	private int sent;

	@Override
	protected void initView() {
		super.initView();
		phone_all_check = (CheckBox) getView(R.id.phone_all_check);
		phone_people_check = (CheckBox) getView(R.id.phone_people_check);
		people_private_check = (CheckBox) getView(R.id.people_private_check);
		// Every setChecked call below fires the other boxes' listeners, and each of them calls
		// submit() too. submit() returns early when the value last sent already matches, which keeps
		// repeat calls from sending the same value again.
		phone_all_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking a box clears the other two; when each cleared box's listener runs,
				// another box is already checked, so it refills nothing.
				if (isChecked) {
					phone_people_check.setChecked(false);
					people_private_check.setChecked(false);
				} else {
					// Clearing the last checked box re-checks phone_people_check, so the group is
					// never left with none checked.
					if (!phone_people_check.isChecked() && !people_private_check.isChecked()) {
						phone_people_check.setChecked(true);
					}
				}
				submit();
			}

		});
		phone_people_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					phone_all_check.setChecked(false);
					people_private_check.setChecked(false);
				} else {
					if (!phone_all_check.isChecked() && !people_private_check.isChecked()) {
						// Here the box being cleared is phone_people_check itself, so clearing it
						// while no other box is checked turns it straight back on.
						phone_people_check.setChecked(true);
					}
				}
				submit();
			}

		});
		people_private_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					phone_all_check.setChecked(false);
					phone_people_check.setChecked(false);
				} else {
					if (!phone_all_check.isChecked() && !phone_people_check.isChecked()) {
						phone_people_check.setChecked(true);
					}
				}
				submit();
			}

		});
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_secret;
	}

	@Override
	public int getTitleId() {
		return R.string.setting_secret;
	}

	public void editPhoneSetting() {
		List<Object> objects = new ArrayList<Object>();
		objects.add(getBaseApplication().getUserData().getId());
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		// sent is set before any box is checked, so the listener calls fired by the setChecked
		// calls below find the stored code already sent and return without a request.
		sent = getBaseApplication().getUserData().getPhone_setting();
		if (getBaseApplication().getUserData().getPhone_setting() == 1) {
			phone_people_check.setChecked(true);
		} else if (getBaseApplication().getUserData().getPhone_setting() == 0) {
			phone_all_check.setChecked(true);
		} else {
			people_private_check.setChecked(true);
		}
	}

	public void submit() {
		List<Object> objects = new ArrayList<Object>();
		// Each call compares against the value last sent, so a choice made before the reply to
		// the previous one is still sent.
		if (phone_people_check.isChecked()) {
			if (sent == 1) {
				return;
			}
			objects.add(1);
		} else if (phone_all_check.isChecked()) {
			if (sent == 0) {
				return;
			}
			objects.add(0);
		} else {
			if (sent == 2) {
				return;
			}
			objects.add(2);
		}
		// sent changes when the request is made, not when its reply arrives.
		sent = (Integer) objects.get(0);
		objects.add("phone_setting");
		objects.add(getUserid());
		// The request carries the chosen code, the field name "phone_setting" and the user id, in
		// that order.
		getData(1043, objects, true);
	}

	@Override
	public void getResult(Message msg) {
		// Runs for any message delivered here without checking msg.what, and stores the code of
		// the box checked when the reply arrives.
		super.getResult(msg);
		baseactivity.showToast(R.string.setting_edit_su);
		if (phone_people_check.isChecked()) {
			getBaseApplication().getUserData().setPhone_setting(1);
		} else if (phone_all_check.isChecked()) {
			getBaseApplication().getUserData().setPhone_setting(0);
		}else{
			getBaseApplication().getUserData().setPhone_setting(2);
		}

	}
}
