/*
 * Shows the photos picked for a new dynamic in a grid and forwards them to the second step. onShow
 * merges either a path list or a rotation change from the bundle into photoInfoList, which the
 * adapter displays directly. Next passes that list as a Serializable under "data" to
 * AddDynamicSecondFragment. Back and the left button pop to DynamicFragment, naming the second
 * step in the list given to popToPreWithList.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.AddPhotoAdapter;
import com.quarivik.collection.data.PhotoInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddDynamicFirstFragment extends CollectionBaseFragment {

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_treasure_step_first;
	}

	private GridView gridView;
	private AddPhotoAdapter adapter;
	
	
	/**
	 * Shared with the adapter and changed only in place, so each change needs notifyDataSetChanged
	 * to show.
	 */
	private List<PhotoInfo> photoInfoList;

	private View deleteLay;

	@Override
	protected void initView() {
		super.initView();
		
		photoInfoList = new ArrayList<PhotoInfo>();
		adapter = new AddPhotoAdapter(photoInfoList, baseactivity);
		
		gridView = (GridView) getView(R.id.addList);
		deleteLay = getView(R.id.delete_room);
		deleteLay.setVisibility(View.GONE);
		

		adapter.setShowMainPhotoTitle(false);
		gridView.setAdapter(adapter);
		
		righttv.setText(getResources().getString(R.string.next));
		
		righttv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", (Serializable) photoInfoList);
				baseactivity.add(AddDynamicSecondFragment.class, bundle);
			}
		});
		
		lefttv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeFragment();
			}
		});
		
	}

	public void removeFragment() {
		List<String> temps = new ArrayList<String>();
		temps.add(AddDynamicSecondFragment.class.getName());
		baseactivity.popToPreWithList(DynamicFragment.class,temps);	
	}

	@Override
	public boolean onKeyBack() {
		removeFragment();
		return true;
	}

	

	@Override
	public int getTitleId() {
		return R.string.add_dynamic_title_first;
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		deleteLay.setVisibility(View.GONE);
		List<String> photoStringList =  getBundle().getStringArrayList("photoList");
		// The entry is cleared after reading, so a later onShow without new picks takes the
		// rotation branch instead of applying old paths again.
		getBundle().putStringArrayList("photoList", null);
		// count leading photos that are already uploaded (remote urls)
		int selecteNum = 0;
		int i = 0;
		// Only the unbroken run of leading remote entries counts: for remote, remote, local,
		// remote the loop stops at index 2 and selecteNum is 2.
		for (i = 0; i < photoInfoList.size(); i++) {
			if(photoInfoList.get(i).getReUrl().startsWith("http")){
				selecteNum = i + 1;
			}else{
				break;
			}
		}
		// New paths fill the slots after the remote prefix: with selecteNum 2, five entries and
		// two paths, slots 2 and 3 are updated and the trim loop drops the fifth entry, leaving
		// four.
		if (photoStringList != null) {
			for (i = 0; i <  photoStringList.size(); i++) {
				if(i + selecteNum < photoInfoList.size()){
					if (!photoInfoList.get(i + selecteNum).getReUrl().equals(photoStringList.get(i))) {
						photoInfoList.get(i + selecteNum).setUrl(photoStringList.get(i));
					}
				}else{
					PhotoInfo info = new PhotoInfo();
					info.setUrl(photoStringList.get(i));
					info.setIndex(i);
					photoInfoList.add(info);
				}
			}
			if (photoInfoList.size() > photoStringList.size() + selecteNum) {
				while(photoInfoList.size() > photoStringList.size() + selecteNum){
					photoInfoList.remove(photoInfoList.size() - 1);
				}
			}
			adapter.notifyDataSetChanged();
		}else{
			// Without new paths, a PhotoInfo under "info" gives an index into photoInfoList and
			// the rotation to apply to that entry.
			PhotoInfo info = (PhotoInfo) getBundle().getSerializable("info");
			getBundle().putSerializable("info", null);
			if (info != null) {
				photoInfoList.get(info.getIndex()).setRotion(info.getRotion());
				adapter.notifyDataSetChanged();
			}
		}

	}


}
