/*
 * Shows the account-security screen for the signed-in user: the account id and whether a phone, QQ
 * and WeChat are bound, redrawn in onShow from the application's UserData. Tapping QQ or WeChat
 * shows loading dialog 1044 and authorizes through ShareSDK; onComplete hands the platform's
 * stored profile to login, which sends request 1044 to bind it. getResult stores the returned
 * user, shows a toast for the chosen platform and calls onShow to redraw. The flage field, set in
 * onShow, decides whether the phone row opens the bound-phone screen or the bind screen.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.quarivik.collection.R;
import com.quarivik.collection.data.CityData;
import com.quarivik.collection.data.Result;
import com.quarivik.collection.data.UserData;
import com.solrolin.framework.PatternUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 帐号安全界面
 *
 */
public class AccountFragment extends CollectionBaseFragment implements PlatformActionListener {
	private UserData data;
	private TextView account_id;
	private TextView phone_binding_state;
	private TextView wx_binding_state;
	private TextView qq_binding_state;
	private String type ="";//1是qq，2是微信
	/**
	 * Profile store of the platform last handled; set before login reads it.
	 */
	private PlatformDb db;
	@Override
	protected void initView() {
		super.initView();
		account_id = getView(R.id.account_id);
		phone_binding_state = getView(R.id.phone_binding_state);
		wx_binding_state = getView(R.id.wx_binding_state);
		qq_binding_state = getView(R.id.qq_binding_state);
		getView(R.id.modify_pass).setOnClickListener(this);
		getView(R.id.phone_lay).setOnClickListener(this);
		getView(R.id.qq_lay).setOnClickListener(this);
		getView(R.id.wechat_lay).setOnClickListener(this);
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_account;
	}

	@Override
	public int getTitleId() {
		return R.string.setting_account;
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		data = getBaseApplication().getUserData();
		account_id.setText(data.getId());
		// A null phone, or one that is empty after replaceBlank, counts as unbound.
		if (data.getPhone()==null||PatternUtil.replaceBlank(data.getPhone()).equals("")) {
			phone_binding_state.setText(getResources().getString(R.string.setting_bind));
			phone_binding_state.setTextColor(getResources().getColor(R.color.add_fragmnet_tv_color));
			flage = false;
		} else {
			phone_binding_state.setTextColor(getResources().getColor(R.color.add_fragment_line_bg));
			phone_binding_state.setText(getResources().getString(R.string.setting_binded));
			flage = true;
		}
		
		
		if (data.isHaveQQ()) {
			qq_binding_state.setText(getBaseApplication().getUserData().getQq_name());
			qq_binding_state.setTextColor(getResources().getColor(R.color.add_fragment_line_bg));
		} else {
			qq_binding_state.setText(getResources().getString(R.string.setting_bind));
			qq_binding_state.setTextColor(getResources().getColor(R.color.add_fragmnet_tv_color));
		}
		if (data.isHaveWechat()) {
			wx_binding_state.setText(getBaseApplication().getUserData().getWeixin_name());
			wx_binding_state.setTextColor(getResources().getColor(R.color.add_fragment_line_bg));
		} else {
			wx_binding_state.setText(getResources().getString(R.string.setting_bind));
			wx_binding_state.setTextColor(getResources().getColor(R.color.add_fragmnet_tv_color));
		}
	}

	/**
	 * 其他登录方式的授权方法
	 * 
	 * @param plat
	 */
	private void authorize(Platform plat,boolean isRemove) {
		if (plat != null) {
			// With isRemove true a valid session is removed and execution still falls through to
			// authorize, so a fresh authorization runs; with false, a valid session holding a user
			// id goes straight to login.
			if (plat.isValid()) {
				if (isRemove) {
					plat.removeAccount();
				} else {
					db = plat.getDb();
					String userId = plat.getDb().getUserId(); 
					if (userId != null) {
						login(plat.getName());
						return;
					}
				}
			}

			// The listener must be set before authorize so that onComplete, onCancel or onError
			// reach this fragment.
			plat.setPlatformActionListener(this);
			plat.SSOSetting(false);
			plat.authorize();
		}
	}
	
	private void login(String plat) {
		if (plat.equals(QQ.NAME)) {
			type="1";
		} else {
			type="2";
		}
		List<Object>objects =new ArrayList<>();
		CityData cityData = getBaseApplication().getNowCity();
		// WeChat sends the stored "unionid" value and QQ its user id; the request then carries
		// type, user name, country, province, city, icon, sex and getUserid(), in that order.
		if (type.equals("2")) {
			objects.add(db.get("unionid"));
		} else {
			objects.add(db.getUserId());
		}
		objects.add(type);
		objects.add(db.getUserName());
		objects.add(cityData.getCountry());
		objects.add(cityData.getProvince());
		objects.add(cityData.getCity());
		objects.add(db.getUserIcon());
		// Gender "m" maps to "0", any other value to "1", and a missing gender defaults to "0".
		if (db!=null&&db.getUserGender()!=null) {
			objects.add(db.getUserGender().equals("m")?"0":"1");
		} else {
			objects.add("0");
		}
		objects.add(getUserid());
		getData(1044, objects, true);
	}
	
	
	@Override
	public void onCancel(Platform arg0, int arg1) {
		// Cancel and error both close loading dialog 1044; error also removes the platform
		// account.
		baseactivity.dissLoding(1044);
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> data) {
		 db = plat.getDb();
		 login(plat.getName());
	}

	@Override
	public void onError(Platform plat, int arg1, Throwable arg2) {
		plat.removeAccount();
		baseactivity.dissLoding(1044);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.phone_lay:
			if (flage) {
				Bundle bundle = new Bundle();
				bundle.putString("phone", data.getPhone());
				baseactivity.add(WasBindFragment.class,bundle);
			} else {
				baseactivity.add(BindFragment.class);
			}
			break;
		case R.id.modify_pass:
			baseactivity.add(ModifyPasswordFragment.class);
			break;
		case R.id.qq_lay:
			baseactivity.showLoding(1044,true);
			authorize(ShareSDK.getPlatform(baseactivity, QQ.NAME),true);
			break;
		// Every other click id, here the WeChat row, starts WeChat authorization.
		default:
			baseactivity.showLoding(1044,true);
			authorize(ShareSDK.getPlatform(baseactivity, Wechat.NAME),true);
			break;
		}
		
	}
	
	/**
	 * 绑定成功
	 */
	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
		// msg.obj must be a Result holding the updated UserData, which replaces the application's
		// user before onShow redraws.
		Result<UserData> tresult = (Result<UserData>) msg.obj;
		getBaseApplication().setUserData(tresult.getRe());
		// type is "1" only after a QQ login, so every other case shows the WeChat toast.
		if (type.equals("1")) {
			baseactivity.showToast(R.string.sessace_bind_qq);
		} else {
			baseactivity.showToast(R.string.sessace_bind_weixin);
		}
		onShow();
	}
	boolean flage =false;//true为已绑定，false没有绑定
}
