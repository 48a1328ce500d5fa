/*
 * Shows the About screen with the logo, a version line, an update-check button and a row that
 * opens the terms page in a web view. Both clicks go to this fragment's onClick, and onShow hides
 * the activity's tar view each time the screen appears.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.view.CustomImageView;
import com.solrolin.framework.UpdateUtil;
import com.solrolin.framework.Util;

import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends CollectionBaseFragment {
	private TextView version;
	private CustomImageView logo;
	private View term_lay;
	@Override
	protected void initView() {
		super.initView();
		logo=getView(R.id.logo);
		logo.setType(0);
		logo.setImageResource(R.drawable.logo);
		term_lay=getView(R.id.term_lay);
		term_lay.setOnClickListener(this);
		version=getView(R.id.version);
		// The text is the label, a line break, then "V", the version code, a dot and the version
		// name; code 12 with name 3 shows "V12.3".
		version.setText(getResources().getString(R.string.setting_about_vresion)+"\nV"+Util.getVersionCode(baseactivity)+"."+Util.getVierSionName(baseactivity));
		getView(R.id.setting_update).setOnClickListener(this);
	}
	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_about;
	}
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.setting_update:
			List<Object>objects=new ArrayList<>();
			// The update check gets the version code first and the version name second, with true
			// as its second argument.
			objects.add(Util.getVersionCode(baseactivity));
			objects.add(Util.getVierSionName(baseactivity));
			UpdateUtil.getInstance(getBaseApplication()).rulConnection(objects, true);
			break;
		case R.id.term_lay:
			Bundle bundle=new Bundle();
			bundle.putString("url", "http://www.museum.example/index/convention");
			bundle.putInt("titleid", R.string.setting_about_term);
			baseactivity.add(WebViewFragment.class,bundle);
			break;
		}
		
	}
	
	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
	}

	@Override
	public int getTitleId() {
		return R.string.setting_about;
	}
}
