/*
 * Lets the user write a dynamic and attach up to nine photos, then sends it. list holds the chosen
 * paths plus an empty-string "add" slot while fewer than nine are chosen. photoInfoList holds one
 * PhotoInfo per path for the grid adapter. onShow rebuilds both from the application-wide
 * selection, and submitting either hands photos to the main activity's uploadPhoto and leaves at
 * once, or sends request 1020 itself and lets handler react to the reply.
 */
package com.quarivik.collection.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.AddPhotoAdapter;
import com.quarivik.collection.data.PhotoInfo;
import com.quarivik.collection.data.Result;
import com.solrolin.framework.PatternUtil;

import java.util.ArrayList;
import java.util.List;

public class AddDynamicFragment extends CollectionBaseFragment {

	private AddPhotoAdapter adapter;
	private GridView gridView;
	private EditText conEditText;
	private Handler handler;
	
	/**
	 * Starts as just the placeholder, so the grid's first cell opens ChooseFragment.
	 */
	private ArrayList<String> list;
	
	private List<PhotoInfo> photoInfoList;

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_add_dynamic;
	}

	@Override
	protected void initView() {
		super.initView();
		list = new ArrayList<String>();
		list.add("");
		photoInfoList = new ArrayList<PhotoInfo>();
		adapter = new AddPhotoAdapter(photoInfoList, baseactivity);
		adapter.setShowMainPhotoTitle(false);
		conEditText = (EditText) getView(R.id.content);
		gridView = (GridView) getView(R.id.addList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// the empty entry is the "add photo" placeholder
				if (list.get(arg2).equals("")) {
					Bundle bundle = new Bundle();
					bundle.putInt("max", 9);
					ArrayList<String> temp = new ArrayList<String>();
					// The trailing placeholder is left out so the picker gets only real paths:
					// with list [a, b, c, ""] temp becomes [a, b, c].
					int num = list.size();
					if(list.get((list.size() - 1)).equals("")){
						num -- ;
					}
					for (int i = 0; i < num; i++) {
						temp.add(list.get(i));
					}
					bundle.putStringArrayList("data", temp);
					baseactivity.add(ChooseFragment.class, bundle);
				}

			}
		});
		Drawable drawable= getResources().getDrawable(R.drawable.dynamic_add);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		
		righttv.setText(getResources().getString(R.string.dynamic_add_content_tv));
		righttv.setCompoundDrawables(drawable, null, null, null);
		
		righttv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Content that is empty after PatternUtil.replaceBlank is rejected with a toast
				// before any request is made.
				if (PatternUtil.replaceBlank(conEditText.getText().toString()).equals("")) {
					baseactivity.showToast(R.string.dynamic_add_toast);
				}else{
					sumbit();
				}
			}
		});

		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				baseactivity.dissLoding(1020);
				// The reply to request 1020 arrives as a Result in msg.obj. On success the user's
				// dynamic count is raised locally and the screen pops to DynamicFragment.
				Result<String> result = (Result<String>) msg.obj;
				if (result.isSu()) {
					baseactivity.showToast(R.string.dynamic_add_su);
					conEditText.setText("");
					getBaseApplication().getUserData().setDynamic_num(getBaseApplication().getUserData().getDynamic_num() + 1);
					baseactivity.pop(DynamicFragment.class);
				} else {
					baseactivity.showToast(R.string.dynamic_add_fail);
				}
			}

		};
	}

	@Override
	public int getTitleId() {
		return R.string.dynamic_add_title_tv;
	}

	@Override
	public void onShow() {
		baseactivity.setTarViewHidden(true);
		// The shared selection is set to null after copying, so each return from the picker is
		// applied only once.
		if(getBaseApplication().getSelectPhotoList() != null){
			list.clear();
			list.addAll(getBaseApplication().getSelectPhotoList());
			photoInfoList.clear();
			for (String path : list) {
				PhotoInfo info = new PhotoInfo();
				info.setUrl(path);
				photoInfoList.add(info);
			}
			if(list.size() < 9){
				list.add("");
			}
			adapter.notifyDataSetChanged();
			getBaseApplication().setSelectPhotoList(null);
		}
	}
	

	public void sumbit() {
		// Request parameters are positional: user id, content, then whether photos are attached.
		List<Object> objects = new ArrayList<Object>();
		objects.add(getBaseApplication().getUserData().getId());
		objects.add(conEditText.getText().toString());
		// While fewer than nine photos are chosen list ends with the placeholder, so a size above
		// one means at least one real path: [""] sends false, [a, ""] uploads.
		if (list.size() > 1) {
			objects.add(true);
			getMainActivity().uploadPhoto(objects,1020,photoInfoList);
			baseactivity.pop(DynamicFragment.class);
		} else {
			objects.add(false);
			getData(1020, objects, true, handler);
		}
		
	}


}
