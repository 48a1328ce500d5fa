/*
 * Second step of adding a dynamic: it takes the PhotoInfo list built by AddDynamicFirstFragment
 * from the bundle's "data" entry, collects the text and sends it. On show it focuses the text box
 * and opens the soft keyboard shortly after. With photos, the upload goes to the main activity's
 * uploadPhoto and both steps close at once. Without photos it sends request 1020, and handler
 * closes both steps only after a successful reply, flagging "add_dynamic_success" in the bundle.
 */
package com.quarivik.collection.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quarivik.collection.R;
import com.quarivik.collection.data.PhotoInfo;
import com.quarivik.collection.data.Result;
import com.solrolin.framework.PatternUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AddDynamicSecondFragment extends CollectionBaseFragment {

	private EditText conEditText;
	private Handler handler;
	
	private List<PhotoInfo> photoInfoList;

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_add_dynamic;
	}

	@Override
	protected void initView() {
		super.initView();
		photoInfoList = new ArrayList<PhotoInfo>();
		conEditText = (EditText) getView(R.id.content);
		Drawable drawable= getResources().getDrawable(R.drawable.dynamic_add);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		
		righttv.setText(getResources().getString(R.string.dynamic_add_content_tv));
		righttv.setCompoundDrawables(drawable, null, null, null);
		righttv.setBackgroundDrawable(null);
		
		righttv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Text that is empty after PatternUtil.replaceBlank stops with a toast and no
				// request.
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
				// On success the text is cleared and the user's dynamic count raised; the pop
				// names AddDynamicFirstFragment in temps so both steps leave together.
				Result<String> result = (Result<String>) msg.obj;
				if (result.isSu()) {
					baseactivity.showToast(R.string.dynamic_add_su);
					conEditText.setText("");
					getBaseApplication().getUserData().setDynamic_num(getBaseApplication().getUserData().getDynamic_num() + 1);
					List<String> temps = new ArrayList<String>();
					temps.add(AddDynamicFirstFragment.class.getName());
					Bundle bundle = new Bundle();
					bundle.putBoolean("add_dynamic_success", true);
					baseactivity.popToPreWithList(DynamicFragment.class,bundle,temps);
				} else {
					baseactivity.showToast(R.string.dynamic_add_fail);
				}
			}

		};
	}

	@Override
	public int getTitleId() {
		return R.string.add_dynamic_title_second;
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);

		// The list is replaced rather than appended, so showing again with the same bundle does
		// not duplicate photos.
		if(getBundle().getStringArrayList("data") != null){
			photoInfoList.clear();
			photoInfoList.addAll((ArrayList<PhotoInfo>) getBundle().getSerializable("data"));
		}
		conEditText.setFocusable(true);  
		conEditText.setFocusableInTouchMode(true);  
		conEditText.requestFocus();  
		conEditText.requestFocusFromTouch();  
		baseactivity.setTarViewHidden(true);
		// open the soft keyboard once the view has settled
		final Timer timer = new Timer();  
        timer.schedule(new TimerTask() {  
			@Override  
            public void run() {  
                timer.cancel();
                InputMethodManager inputManager = (InputMethodManager) conEditText  
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                inputManager.showSoftInput(conEditText, 0);  
            }  
  
        }, 100);			
	}
	

	public void sumbit() {
		// Parameters are positional: user id, text, then a flag saying whether photos go with it.
		List<Object> objects = new ArrayList<Object>();
		objects.add(getBaseApplication().getUserData().getId());
		objects.add(conEditText.getText().toString());
		// Unlike AddDynamicFragment's list, photoInfoList has no placeholder entry, so any entry
		// means photos.
		if (photoInfoList.size() > 0) {
			objects.add(true);
			getMainActivity().uploadPhoto(objects,1020,photoInfoList);
			List<String> temps = new ArrayList<String>();
			temps.add(AddDynamicFirstFragment.class.getName());
			baseactivity.popToPreWithList(DynamicFragment.class,temps);	
		} else {
			objects.add(false);
			getData(1020, objects, true, handler);
		}
		
	}


}
