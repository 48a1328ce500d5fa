/*
 * Collects the profile for the second registration step and submits it: nickname, gender,
 * birthday, city, signature and an optional avatar. It is entered either from
 * RegisterFirstFragment with "pass" and "phone" in the bundle, or from a third-party sign-up with
 * an "open_register" list. ChooseFragment and ChooseAddressNationFragment hand their picks back
 * through the bundle keys "photoList", "nation", "province" and "city", which onShow reads.
 * sumbitData builds a positional argument list; registData picks the request code by type and
 * either sends it directly or as a file upload. Both paths deliver to mHandler, which stores the
 * user and returns to the main page.
 */
package com.quarivik.collection.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.CityData;
import com.quarivik.collection.data.TypeData;
import com.quarivik.collection.data.UserData;
import com.quarivik.collection.view.BirthdayView;
import com.quarivik.collection.view.CustomImageView;
import com.solrolin.framework.PatternUtil;
import com.solrolin.framework.Result;
import com.solrolin.framework.Util;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegisterSecondFragment extends CollectionBaseFragment {

	private CheckBox man, woman;
	private TextView birthday;
	private EditText nameEd, sign;
	private CustomImageView imageView;
	private Button finish;
	private String pass, phone;
	private LinearLayout cityLayout;
	private TextView locationTv;
	/**
	 * Starts as the current city and is overwritten by picker results; its fields are sent, not
	 * the text of locationTv.
	 */
	CityData cityData;
	/**
	 * Empty means no avatar was picked; anything else selects the upload path in registData.
	 */
	private String url = "";
	private String type = "0";// 注册方式类型，"0"：类型表示手机，否则为第三方
	private BirthdayView birthdayView;
	private Dialog dialog;
	private Handler mHandler;
	private String userid, image;
	private boolean isOpen_register;// 是否是第三方注册

	@Override
	protected void initView() {
		super.initView();
		lefttv.setText(getResources().getString(R.string.per));
		man = (CheckBox) getView(R.id.man);
		woman = (CheckBox) getView(R.id.woman);
		birthday = (TextView) getView(R.id.birthday);
		nameEd = (EditText) getView(R.id.nikename);
		imageView = (CustomImageView) getView(R.id.user_image);
		sign = (EditText) getView(R.id.sign);
		cityLayout = (LinearLayout) getView(R.id.city_layout);
		finish = (Button) getView(R.id.finish);
		birthdayView = new BirthdayView(baseactivity);
		// Receives results from both registData paths. It dismisses the loading state keyed by
		// msg.what, stores the user, swaps in an empty TypeData list, rebuilds the menu and pops
		// back.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				baseactivity.dissLoding(msg.what);
				baseactivity.showToast(R.string.register_su);
				Result<UserData> tresult = (Result<UserData>) msg.obj;
				getBaseApplication().setUserData(tresult.getRe());
				getBaseApplication().getList();
				List<TypeData> tempsList = new ArrayList<TypeData>();
				getBaseApplication().setList(tempsList);
				getMainActivity().initMenuFromAttData();
				fragemtnBack();
			};
		};
		birthdayView
				.setChooseDissListener(new BirthdayView.ChooseDissListener() {

					@Override
					public void getChooesString(String[] st) {
						// The dialog closes either way; a null array leaves the birthday text
						// unchanged, otherwise it becomes st[0]-st[1]-st[2].
						dialog.dismiss();
						if (st != null)
							birthday.setText(st[0] + "-" + st[1] + "-" + st[2]);
					}
				});

		man.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking one box checks the other, so once either is touched exactly one stays
				// checked. The nested callback sets a box to the state it already has, which ends
				// the chain.
				woman.setChecked(!isChecked);
			}
		});

		woman.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				man.setChecked(!isChecked);
			}
		});
		finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击完成
				if ("".equals(nameEd.getText().toString().trim())) {
					baseactivity.showToast(R.string.register_nickname_toast);
				} else if (man.isChecked()||woman.isChecked()) {
					sumbitData();
				}else {
					baseactivity.showToast(R.string.register_sex_toast);
				}
			}
		});
		imageView.setTypeAndRadius(0, 0);
		getView(R.id.add_lay).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Limits the picker to one photo, which comes back under "photoList".
				bundle.putInt("max", 1);
				baseactivity.add(ChooseFragment.class, bundle);
			}
		});

		birthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});
		// The dialog is built after the birthday listener is set, but it is only shown on a click,
		// so the order is harmless; its width is the display width minus 100 px.
		dialog = new Dialog(baseactivity, R.style.dialog);
		dialog.setContentView(birthdayView);
		Window win = dialog.getWindow();
		win.setLayout(baseactivity.getWindowManager().getDefaultDisplay()
				.getWidth() - 100, LayoutParams.WRAP_CONTENT);
		locationTv = (TextView) getView(R.id.city);
		// Joins the parts without separators, whereas picker results below use spaces.
		setAddress(getBaseApplication().getNowCity());
		cityData = new CityData(getBaseApplication().getNowCity());
		cityLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("chooseCity", locationTv.getText().toString());
				baseactivity.add(ChooseAddressNationFragment.class, bundle);
			}
		});
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_register_second;
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		// A "pass" entry means the phone path, so type is reset to "0".
		if (getBundle().getString("pass") != null) {
			phone = getBundle().getString("phone");
			pass = getBundle().getString("pass");
			type = "0";
		}

		if (getBundle().getSerializable("open_register") != null) {
			List<Object> temps = (List<Object>) getBundle().getSerializable(
					"open_register");
			// Positional list: 0 third-party user id, 1 type, 2 nickname, 3 image URL, 4 gender,
			// where "0" checks man. It is nulled afterwards so returning from a picker keeps the
			// user's edits.
			man.setChecked(temps.get(4).equals("0"));
			nameEd.setText(temps.get(2).toString());
			nameEd.setSelection(nameEd.getText().toString().length());
			baseactivity.LoadImage(temps.get(3).toString(), imageView);
			type = temps.get(1).toString();
			userid = temps.get(0).toString();
			image = temps.get(3).toString();
			getBundle().putSerializable("open_register", null);
        }
		if (getBundle().getStringArrayList("photoList") != null
				&& getBundle().getStringArrayList("photoList").size() > 0) {
			url = getBundle().getStringArrayList("photoList").get(0);
			baseactivity.LoadImage("file://" + url, imageView,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap bitmap) {
							if (bitmap != null) {
								ImageView img = (ImageView) view;
								img.setImageBitmap(bitmap);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});
			getBundle().putStringArrayList("photoList", null);
		}
		String nation = getBundle().getString("nation");
		String province = getBundle().getString("province");
		String city = getBundle().getString("city");
		// Missing lower levels are set to "", so an earlier province or city is not sent. For
		// example, nation "X", province "Y" and city null show "X Y" with city "".
		if (nation != null) {
			if (province != null) {
				if (city != null) {
					locationTv.setText(nation + " " + province + " " + city);
					cityData.setCountry(nation);
					cityData.setProvince(province);
					cityData.setCity(city);
				} else {
					locationTv.setText(nation + " " + province);
					cityData.setCountry(nation);
					cityData.setProvince(province);
					cityData.setCity("");
				}
			} else {
				locationTv.setText(nation);
				cityData.setCountry(nation);
				cityData.setProvince("");
				cityData.setCity("");
			}

		}
	}

	@Override
	public int getTitleId() {
		return R.string.register_title2;
	}

	@Override
	public void getResult(Message msg) {
		// Results that come through the base callback instead of mHandler store the user and move
		// on to RegisterThirdFragment.
		super.getResult(msg);
		baseactivity.showToast(R.string.register_su);
		Result<UserData> tresult = (Result<UserData>) msg.obj;

		getBaseApplication().setUserData(tresult.getRe());
		baseactivity.add(RegisterThirdFragment.class);
	}

	public void setAddress(CityData cityData) {
		if (locationTv != null) {
			locationTv.setText(cityData.getCountry() + cityData.getProvince()
					+ cityData.getCity());
		}
	}

	/**
	 * 提交用户资料到服务器
	 */
	public void sumbitData() {
		if (PatternUtil.replaceBlank(nameEd.getText().toString()).equals("")) {
			baseactivity.showToast(R.string.register_nickname_toast);
		} else if (!man.isChecked() && !woman.isChecked()) {
			baseactivity.showToast(R.string.register_sex_toast);
		} else {
			// Order: type, nickname, country, province, city, birthday, gender (0 man, 1 woman),
			// signature, has-avatar flag, then either phone and hashed password or third-party id
			// and image, then a channel meta value.
			List<Object> objects = new ArrayList<Object>();
			objects.add(type);
			objects.add(nameEd.getText().toString());
			objects.add(cityData.getCountry());
			objects.add(cityData.getProvince());
			objects.add(cityData.getCity());
			objects.add(birthday.getText().toString());
			objects.add(man.isChecked() ? 0 : 1);
			objects.add(sign.getText().toString());
			objects.add(!url.equals(""));
			// "0"：类型表示手机，否则为第三方
			if (type.equals("0")) {
				objects.add(phone);
				// The password is hashed with getMd5 before it leaves the app.
				objects.add(getMd5(pass));
			} else {
				// 第三方id
				objects.add(userid);
				// 第三方图片
				objects.add(image);
			}
			/** 推广编码 **/
			objects.add(Util.getMetaValue(baseactivity, "UMENG_CHANNEL"));
			registData(objects);
		}
	}

	/**
	 * 注册
	 */
	public void registData(List<Object> objects) {
		int flag = 1004;
		// Type "0" (phone) uses request 1004; any other type uses 1007.
		if (!objects.get(0).equals("0")) {
			flag = 1007;
		}
		if (url.equals("")) {
			getData(flag, objects, true, mHandler);
			return;
		}
		// the picked avatar goes with the profile as the request's file
		List<Object> temps = new ArrayList<Object>();
		temps.add(Arrays.asList(url));
		temps.add(objects);
		baseactivity.upLoadFile(flag, temps, mHandler, true);
	}
	/** 返回,返回主页面 */
	public void fragemtnBack() {
		// Unlike the first step's list, RegisterThirdFragment is not among these tags.
		List<String> tags = new ArrayList<String>();
		tags.add(RegisterFirstFragment.class.getName());
		tags.add(RegisterSecondFragment.class.getName());
		tags.add(LoginFragment.class.getName());
		baseactivity.popToPreWithList(MainPageFragment.class, tags);
	}
}
