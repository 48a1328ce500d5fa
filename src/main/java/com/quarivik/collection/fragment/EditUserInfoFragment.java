/*
 * Fills the form once from the UserData it was opened with, then on each later onShow merges in
 * whatever a child screen returned: a picked photo or a chosen address. Picked images are held as
 * local paths and only shown; nothing is sent until the finish button runs sumbitData, which packs
 * the form into a positional argument list for request 1024. With new images the list goes to
 * MainActivity's upload and this screen closes at once; otherwise the request runs here, and
 * getResult stores the returned UserData and hands it back to the previous screen.
 */
package com.quarivik.collection.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.PhotoInfo;
import com.quarivik.collection.data.Result;
import com.quarivik.collection.data.UserData;
import com.quarivik.collection.view.BirthdayView;
import com.quarivik.collection.view.CustomImageView;
import com.solrolin.framework.PatternUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑个人资料: nickname, sex, birthday, address, museum name, signature, avatar and museum photo
 * of the signed-in user. Opened with "data" (UserData); the address pickers hand back
 * "nation"/"province"/"city" and ChooseFragment hands back "photoList", each as a new bundle.
 */
public class EditUserInfoFragment extends CollectionBaseFragment {

	private CheckBox man, woman;
	private TextView birthday;
	private EditText nameEd, museumName, sign;
	private CustomImageView headImg;
	private ImageView museumPhoto;
	private LinearLayout cityLayout;
	private TextView locationTv;
	private BirthdayView birthdayView;
	private Dialog dialog;
	/**
	 * The user being edited; it is set from the opening bundle, and sumbitData needs it for the
	 * user id.
	 */
	private UserData data;
	/**
	 * Address parts sent on submit; setAddress sets them from the user data first and later from
	 * the pickers.
	 */
	private String country, province, city;
	// 新选的头像、展馆图片（本地路径），未选时为null
	private String headPath, museumPath;
	// 正在为哪张图选图：true头像，false展馆图片
	private boolean chooseHead;

	/**
	 * Puts the loaded bitmap on the target view; the start, failure and cancel callbacks do
	 * nothing.
	 */
	private ImageLoadingListener showListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			if (bitmap != null) {
				((ImageView) view).setImageBitmap(bitmap);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	@Override
	protected void initView() {
		super.initView();
		man = (CheckBox) getView(R.id.man);
		woman = (CheckBox) getView(R.id.woman);
		birthday = (TextView) getView(R.id.birthday);
		nameEd = (EditText) getView(R.id.nikename);
		museumName = (EditText) getView(R.id.museum_name);
		sign = (EditText) getView(R.id.sign);
		headImg = (CustomImageView) getView(R.id.user_image);
		museumPhoto = (ImageView) getView(R.id.museum_photo);
		cityLayout = (LinearLayout) getView(R.id.city_layout);
		locationTv = (TextView) getView(R.id.city);
		headImg.setTypeAndRadius(0, 0);
		righttv.setText(R.string.finish);
		righttv.setBackgroundResource(R.drawable.register_new_btn);
		righttv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sumbitData();
			}
		});

		man.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Keeps exactly one sex checked: checking man unchecks woman, and unchecking man
				// checks woman. The other listener then fires with the mirrored value, which is
				// already set, so setChecked changes nothing and the exchange stops after one
				// round.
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

		birthdayView = new BirthdayView(baseactivity);
		birthdayView
				.setChooseDissListener(new BirthdayView.ChooseDissListener() {

					@Override
					public void getChooesString(String[] st) {
						// The dialog closes on any answer; a null st leaves the birthday text
						// unchanged, while {"1990","01","02"} shows "1990-01-02".
						dialog.dismiss();
						if (st != null)
							birthday.setText(st[0] + "-" + st[1] + "-" + st[2]);
					}
				});
		dialog = new Dialog(baseactivity, R.style.dialog);
		dialog.setContentView(birthdayView);
		Window win = dialog.getWindow();
		// The dialog spans the display width minus 100 pixels, for example 980 on a screen 1080
		// pixels wide.
		win.setLayout(baseactivity.getWindowManager().getDefaultDisplay()
				.getWidth() - 100, LayoutParams.WRAP_CONTENT);
		birthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});

		headImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each image opens the same picker; the flag passed here decides which image the
				// returned path replaces.
				choosePhoto(true);
			}
		});
		museumPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePhoto(false);
			}
		});

		cityLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The picker chain returns nation, province and city in a new bundle, which the
				// end of onShow reads.
				bundle.putString("chooseCity", locationTv.getText().toString());
				baseactivity.add(ChooseAddressNationFragment.class, bundle);
			}
		});
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_edit_user_info;
	}

	@Override
	public int getTitleId() {
		return R.string.museum_edit;
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		// 打开时带入的资料；选图、选地址返回时换了bundle，只合并返回的值
		if (getBundle().getSerializable("data") != null) {
			data = (UserData) getBundle().getSerializable("data");
			// Clearing the key makes a later onShow with this same bundle skip the reload, so
			// edits typed in the meantime are not overwritten.
			getBundle().putSerializable("data", null);
			nameEd.setText(data.getName());
			nameEd.setSelection(nameEd.getText().toString().length());
			man.setChecked(data.getSex() == 0);
			woman.setChecked(data.getSex() != 0);
			birthday.setText(data.getBirthday());
			setAddress(data.getCountry(), data.getProvince(), data.getCity());
			museumName.setText(data.getMuseum());
			sign.setText(data.getSign());
			// A fresh load drops any image picked earlier, so sumbitData uploads only images
			// picked after it.
			headPath = null;
			museumPath = null;
			baseactivity.LoadImage(data.getImage(), headImg, showListener);
			baseactivity.LoadImage(data.getMuseum_photo(), museumPhoto, showListener);
		}
		if (getBundle().getStringArrayList("photoList") != null
				&& getBundle().getStringArrayList("photoList").size() > 0) {
			// Only the first path is used, since choosePhoto opens the picker with max 1.
			String url = getBundle().getStringArrayList("photoList").get(0);
			// chooseHead was set by choosePhoto just before the picker opened; the other image
			// keeps its own path.
			if (chooseHead) {
				headPath = url;
				baseactivity.LoadImage("file://" + url, headImg, showListener);
			} else {
				museumPath = url;
				baseactivity.LoadImage("file://" + url, museumPhoto, showListener);
			}
			// Cleared so that showing this screen again does not apply the same photo a second
			// time.
			getBundle().putStringArrayList("photoList", null);
		}
		String nation = getBundle().getString("nation");
		// Only nation marks a returned address; a missing province or city becomes "", so the
		// label shows no "null" for them.
		if (nation != null) {
			String tprovince = getBundle().getString("province");
			String tcity = getBundle().getString("city");
			setAddress(nation, tprovince == null ? "" : tprovince, tcity == null ? "" : tcity);
		}
	}

	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
		// msg.obj holds the parsed reply of request 1024, the only request this screen sends
		// through getData.
		Result<UserData> result = (Result<UserData>) msg.obj;
		// The app-wide user is replaced before the screen closes, so screens that read it
		// afterwards see the new profile.
		getBaseApplication().setUserData(result.getRe());
		baseactivity.showToast(R.string.user_edit_su);
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", result.getRe());
		// Returns to the previous fragment's class with the new profile under "data", the same key
		// this screen is opened with.
		baseactivity.pop(baseactivity.getFramentPrevious().getClass(), bundle);
	}

	private void choosePhoto(boolean isHead) {
		// Recorded before the picker opens, because the picked path comes back in a bundle that
		// does not say which image it is for.
		chooseHead = isHead;
		Bundle bundle = new Bundle();
		bundle.putInt("max", 1);
		baseactivity.add(ChooseFragment.class, bundle);
	}

	private void setAddress(String nation, String tprovince, String tcity) {
		country = nation;
		province = tprovince;
		city = tcity;
		// Empty parts leave spaces at the ends that trim removes; for example, "A", "", "" shows
		// "A", but an empty middle part still leaves a double space.
		locationTv.setText((nation + " " + tprovince + " " + tcity).trim());
	}

	/**
	 * 提交资料：选了新图时交给MainActivity上传（1024），否则直接提交。
	 * headPic/museumPic 表示上传的图片里有没有新头像、新展馆图片，有时按头像在前的顺序排列。
	 */
	public void sumbitData() {
		// The name must be non-empty after PatternUtil.replaceBlank; the text sent below is the
		// unchanged original.
		if (PatternUtil.replaceBlank(nameEd.getText().toString()).equals("")) {
			baseactivity.showToast(R.string.register_nickname_toast);
			return;
		}
		// The request reads its arguments by position, so the adds below must stay in this order:
		// name, country, province, city, birthday, sex, sign, user id, museum name, then the two
		// new-image flags.
		List<Object> objects = new ArrayList<Object>();
		objects.add(nameEd.getText().toString());
		objects.add(country);
		objects.add(province);
		objects.add(city);
		objects.add(birthday.getText().toString());
		// Matches onShow, which checks man for 0.
		objects.add(man.isChecked() ? 0 : 1);
		objects.add(sign.getText().toString());
		// data must already have been set by onShow, or this throws.
		objects.add(data.getId());
		objects.add(museumName.getText().toString());
		objects.add(headPath != null);
		objects.add(museumPath != null);
		List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
		if (headPath != null) {
			PhotoInfo info = new PhotoInfo();
			info.setUrl(headPath);
			// Index is the position in photos: the new avatar, when present, is always 0, and the
			// museum image is 0 or 1.
			info.setIndex(photos.size());
			photos.add(info);
		}
		if (museumPath != null) {
			PhotoInfo info = new PhotoInfo();
			info.setUrl(museumPath);
			info.setIndex(photos.size());
			photos.add(info);
		}
		// The same arguments and flag 1024 go to MainActivity together with the photos, and this
		// screen closes at once without waiting for the upload.
		if (photos.size() > 0) {
			getMainActivity().uploadPhoto(objects, 1024, photos);
			baseactivity.popToPre();
		} else {
			// With no new images the request runs from this screen, and its reply arrives in
			// getResult.
			getData(1024, objects, true);
		}
	}
}
