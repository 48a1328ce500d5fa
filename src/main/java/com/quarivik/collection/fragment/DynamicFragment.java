/*
 * Lists dynamic entries in pages, either as one user's museum feed or as a general feed with tabs,
 * and keeps like state and edited entries in step with the detail screen. onShow patches one entry
 * in place when a detail screen returns it under "dynamic", and otherwise reloads from page 1 when
 * the user or the feed mode changed. getDynamic builds each request from page, pagesize, uid and a
 * type chosen from isDynamic and isAll, and getResult applies code 1015 page results and code 1014
 * like toggles to the shared datas list.
 */
package com.quarivik.collection.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.DynamicAdapter;
import com.quarivik.collection.data.DynamicData;
import com.quarivik.collection.data.Result;
import com.quarivik.collection.data.UserData;
import com.eight.waterfall.lib.XListView;

import java.util.ArrayList;
import java.util.List;

public class DynamicFragment extends CollectionBaseFragment implements XListView.IXListViewListener {
	private RelativeLayout dynamicMessageLayout;
	private XListView listView;
	private List<DynamicData> datas;
	private DynamicAdapter mAdapter;
	private int page = 1;
	private int pagesize = 20;
	/**
	 * Row whose like request is pending; set by addLink and read when code 1014 returns, with -1
	 * meaning no row recorded.
	 */
	private int index = -1;
	private String uid;
	/**
	 * True for the first tab in top_lay and false for the others; not used while isDynamic is set.
	 */
	private boolean isAll = true;
	/**
	 * Museum-feed mode, read from the bundle's isMuseumDynamic flag; it hides the tabs and selects
	 * type 0.
	 */
	private boolean isDynamic = false;
	
	public List<DynamicData> getDatas() {
		return datas;
	}

	public void setDatas(List<DynamicData> datas) {
		this.datas = datas;
	}

	@Override
	protected void initView() {
		super.initView();
		dynamicMessageLayout = (RelativeLayout) getView(R.id.dynamic_message_layout);
		listView = (XListView) getView(R.id.list);
		int num =((LinearLayout)getView(R.id.top_lay)).getChildCount();
		for (int i = 0; i < num; i++) {
			((LinearLayout)getView(R.id.top_lay)).getChildAt(i).setTag(i == 0);
			((LinearLayout)getView(R.id.top_lay)).getChildAt(i).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					boolean tag = (Boolean) arg0.getTag();
					if(tag){
						((LinearLayout) getView(R.id.top_lay)).setBackgroundResource(R.drawable.yellow_white);
					}else{
						((LinearLayout) getView(R.id.top_lay)).setBackgroundResource(R.drawable.white_yellow);
					}
					isAll = tag;
					page = 1;
					getDynamic(false);
				}
			});
		}
		listView.setXListViewListener(this);
		datas = new ArrayList<DynamicData>();
		mAdapter = new DynamicAdapter(datas, baseactivity);
		listView.setAdapter(mAdapter);
		// Load-more stays off until a result leaves the list non-empty.
		listView.setPullLoadEnable(false);
		righttv.setText(getResources().getString(R.string.dynamic_add_tv));
		Drawable drawable = getResources().getDrawable(R.drawable.dynamic_add);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		righttv.setCompoundDrawables(drawable, null, null, null);
		righttv.setBackgroundDrawable(null);
		righttv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Bundle _bundle = new Bundle();
				_bundle.putBoolean("isAddDynamic", true);
				baseactivity.add(ChooseFragment.class,_bundle);
			}
		});
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_dynamic;
	}

	@Override
	public void onLoadMore() {
		page++;
		getDynamic(false);
	}

	@Override
	public void onRefresh() {
		page = 1;
		getDynamic(false);
	}

	@Override
	public void onShow() {
		super.onShow();
		DynamicData data2 = (DynamicData) getBundle().getSerializable("dynamic");
		boolean isSuccess = getBundle().getBoolean("add_dynamic_success");
		if(isSuccess){
			getDynamic(false);
		}
		if (data2 != null) {
			// indexOf matches by equals, so the returned copy replaces, or is removed as, the
			// stored entry it equals.
			int index = datas.indexOf(data2);
			if (data2.isDel()) {
				datas.remove(index);
			} else {
				datas.set(index, data2);
			}
			mAdapter.notifyDataSetChanged();
		} else {
			UserData data = (UserData) getBundle().getSerializable("data");
			// Reloads only when no user is set yet, a different user is named, or the feed mode
			// changed; otherwise the current list is kept.
			if(uid == null || (data != null && !data.getId().equals(uid)) || isDynamic != getBundle().getBoolean("isMuseumDynamic")){
				// Without a user in the bundle the previous uid is kept.
				uid = data != null ? data.getId() : uid;
				datas.clear();
				page = 1;
				isDynamic = getBundle().getBoolean("isMuseumDynamic");
				if(!isDynamic){
				getView(R.id.top_lay).setVisibility(View.VISIBLE);
				righttv.setVisibility(View.VISIBLE);
				}else{
					getView(R.id.top_lay).setVisibility(View.GONE);
					if(isOwn(uid)){						
						righttv.setVisibility(View.VISIBLE);
					}else{
						righttv.setVisibility(View.GONE);
					}
				}
				mAdapter.notifyDataSetChanged();
				setTitleTv();
				getDynamic(true);

			}
		}
		baseactivity.setTarViewHidden(true);

	}


	@SuppressWarnings("unchecked")
	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
		if (msg.what == 1015) {
			Result<List<DynamicData>> result = (Result<List<DynamicData>>) msg.obj;
			List<DynamicData> temp = result.getRe();
			// Page 1 replaces the list and ends refresh; later pages append and show a toast when
			// nothing more came back.
			if (page == 1) {
				datas.clear();
				listView.stopRefresh();
			} else {
				listView.stopLoadMore();
				List<DynamicData> re = result.getRe();
				if (re == null || re.size() == 0) {
					baseactivity.showToast(R.string.no_more_content);
				}
			}
			if (temp != null) {
				datas.addAll(temp);
			}
			if (datas.size() > 0) {
				listView.setPullLoadEnable(true);
				dynamicMessageLayout.setVisibility(View.GONE);
			} else {
				dynamicMessageLayout.setVisibility(View.VISIBLE);
			}
			mAdapter.notifyDataSetChanged();
		}else if(msg.what == 1014){
			if(index != -1){
				boolean isLink = datas.get(index).isLink();
				if(isLink){
					datas.get(index).setLink(false);
					datas.get(index).setLink_num(datas.get(index).getLink_num()-1);
					baseactivity.showToast(R.string.dynamic_cancelLink_su);
					
				}else{
					datas.get(index).setLink(true);
					datas.get(index).setLink_num(datas.get(index).getLink_num()+1);
					baseactivity.showToast(R.string.dynamic_addLink_su);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}



	
	public void getDynamic(boolean isShow){
		List<Object> objects = new ArrayList<Object>();
		objects.add(page);
		objects.add(pagesize);
		objects.add(uid);
		int type;
		// Type 0 for museum mode, 1 for the first tab, 2 for the others, e.g. isDynamic false and
		// isAll false give 2.
		if(isDynamic){
			type = 0;
		}else if(isAll){
			type = 1;
		}else{
			type = 2;
		}
		objects.add(type);
		// The viewer's id is appended only when logged in and browsing someone else's feed.
		if(!isOwn(uid) && isLogin()){
			objects.add(getBaseApplication().getUserData().getId());
		}
		getData(1015,objects,isShow);
	}

	@Override
	public int getTitleId() {
		return isDynamic ? (isOwn(uid) ? R.string.museum_own_dynamic : R.string.museum_other_dynamic) : R.string.museum_dynamic;
	}

	public void addLink(String id,int index){
		// The row is stored first so the 1014 result toggles the right entry; when logged out only
		// a toast is shown, though the index is still overwritten.
		this.index = index;
		if(!isLogin()){
			baseactivity.showToast(R.string.login_state_no);
		}else{
			List<Object> objects = new ArrayList<Object>();
			objects.add(id);
			objects.add(getBaseApplication().getUserData().getId());
			objects.add("5");
			getData(1014, objects,true);
		}
	}
}
