/*
 * Builds the settings screen, whose rows open other fragments or web pages, clear the image disc
 * cache, check for a new version, share the app and log out. The sound check box sends request
 * 1043 with "message_sound" only when its state differs from the stored user data. getResult saves
 * the box state once the server answers. onShow refreshes the cache size and version text, and
 * shows the user rows only when logged in.
 */
package com.quarivik.collection.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.solrolin.framework.UpdateUtil;
import com.solrolin.framework.Util;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends CollectionBaseFragment {
	private TextView cache, versionName;
	private LinearLayout checkNewVersionLayout;
	private CheckBox sound;

	@Override
	protected void initView() {
		super.initView();
		versionName = (TextView) getView(R.id.version_name);
		getView(R.id.secret_lay).setOnClickListener(this);
		getView(R.id.account_lay).setOnClickListener(this);
		getView(R.id.suggest_lay).setOnClickListener(this);
		getView(R.id.loginout).setOnClickListener(this);
		getView(R.id.about_lay).setOnClickListener(this);
		getView(R.id.term_lay).setOnClickListener(this);
		cache = (TextView) getView(R.id.cache);
		checkNewVersionLayout = (LinearLayout) getView(R.id.check_new_version_layout);
		checkNewVersionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Object> objects = new ArrayList<Object>();
				// The update check is given the version code and then the version name.
				objects.add(Util.getVersionCode(baseactivity));
				objects.add(Util.getVierSionName(baseactivity));
				UpdateUtil.getInstance(getBaseApplication()).rulConnection(objects, true);
			}
		});
		getView(R.id.cache_layout).setOnClickListener(this);
		sound = (CheckBox) getView(R.id.sound);
		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Comparing with the stored value keeps onShow's setChecked from sending a request
				// for a state that is already saved.
				if (getBaseApplication().getUserData().isHaveSound() != isChecked) {
					List<Object> objects = new ArrayList<Object>();
					// The value goes as the string "1" or "0", followed by the field name and the
					// user id.
					objects.add(isChecked ? "1" : "0");
					objects.add("message_sound");
					objects.add(getUserid());
					getData(1043, objects, true);
				}

			}
		});
		getView(R.id.shareLay).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BitmapDrawable draw = (BitmapDrawable) getResources().getDrawable(R.drawable.logo);
				Bitmap bitmap = draw.getBitmap();
				String url = "http://www.app-host.example/share/share";
				String content = getResources().getString(R.string.shareApp);
				String title = getResources().getString(R.string.shareAppTitle);
				showShareDialog(bitmap, title, url, content);
			}
		});
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_setting;
	}

	@Override
	public int getTitleId() {
		return R.string.setting_title;
	}

	@Override
	public void onShow() {
		super.onShow();
		this.baseactivity.setTarViewHidden(true);
		cache.setText(getBaseApplication().getImageSize());
		// When logged out, the user rows and bottom layout are hidden and the sound box is not set
		// from user data.
		if (isLogin()) {
			getView(R.id.user_lay).setVisibility(View.VISIBLE);
			getView(R.id.bottom_layout).setVisibility(View.VISIBLE);
			sound.setChecked(getBaseApplication().getUserData().isHaveSound());
		} else {
			getView(R.id.user_lay).setVisibility(View.GONE);
			getView(R.id.bottom_layout).setVisibility(View.GONE);

		}
		// The label reads as the version text, "v", the code, a dot and the name; code 12 and name
		// "1.3" give "v12.1.3".
		versionName.setText(getResources().getString(R.string.now_version_name) + "v" + Util.getVersionCode(baseactivity) + "." + Util.getVierSionName(baseactivity));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.loginout:
			// User data is cleared first; then the stack is unwound to MainPageFragment with the
			// listed fragment class names passed along.
			getBaseApplication().setUserData(null);
			List<String> teps = new ArrayList<String>();
			teps.add(LetterFragment.class.getName());
			teps.add(CommentFragment.class.getName());
			teps.add(PraiseFragment.class.getName());
			teps.add(MessageBoardFragment.class.getName());
			teps.add(SendLetterFragment.class.getName());
			teps.add(LetterFragment.class.getName());
			baseactivity.popToPreWithList(MainPageFragment.class,teps);
			break;
		case R.id.about_lay:
			Bundle bundle = new Bundle();
			bundle.putString("url", "http://www.app-host.example/index/convention");
			bundle.putInt("titleid", R.string.setting_about);
			baseactivity.add(WebViewFragment.class, bundle);
			break;
		case R.id.secret_lay:
			baseactivity.add(SecretFragment.class);
			break;
		case R.id.account_lay:
			baseactivity.add(AccountFragment.class);
			break;
		case R.id.cache_layout:
			// Clearing runs on a new thread so the disc work stays off the UI thread. The loading
			// view shown with -100 is dismissed with the same value back on the UI thread.
			baseactivity.showLoding(-100, true);
			new Thread() {
				public void run() {
					getBaseApplication().getImageLoader().clearDiscCache();
					baseactivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							baseactivity.dissLoding(-100);
							// The size label is refreshed only if the fragment is still on screen
							// when the clearing ends.
							if (isOnShow) {
								cache.setText(getBaseApplication().getImageSize());
							}
						}
					});
				}
			}.start();
			break;
		case R.id.suggest_lay:
			baseactivity.add(SuggestFragment.class);
			break;
		case R.id.term_lay:
			Bundle bundle1 = new Bundle();
			bundle1.putString("url", "http://www.app-host.example/index/term");
			bundle1.putInt("titleid", R.string.setting_user_term);
			baseactivity.add(WebViewFragment.class, bundle1);
			break;
		default:
			break;
		}
	}

	@Override
	public void getResult(Message msg) {
		// The sound toggle is the only getData call in this class, so every result here is taken
		// as its reply and the box's current state is saved.
		super.getResult(msg);
		baseactivity.showToast(R.string.setting_edit_su);
		getBaseApplication().getUserData().setMessage_sound(sound.isChecked());
	}
}
