/*
 * First step of creating or editing an exhibit room. onShow picks the mode from the bundle: a
 * MuseumData there means edit, which keeps the room, fills in its name and shows the extra layout,
 * while its absence clears the form. The next button rejects a blank name and otherwise passes the
 * name, and the room when editing, to NewRoomSecondFragment. The delete button opens a confirm
 * dialog with 1030 and the room's id.
 */
package com.quarivik.collection.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quarivik.collection.R;
import com.quarivik.collection.data.MuseumData;
import com.solrolin.framework.PatternUtil;

public class NewRoomFirstFragment extends CollectionBaseFragment {
	private Button deleteRoom;
	private EditText edit_name;
	private LinearLayout deleteRoomLayout,typsLayout;
	private MuseumData data;
	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_new_room_first;
	}
	@Override
	public int getTitleId() {
		// data is set in onShow, so the title is chosen only when setTitleTv runs there.
		return data==null?R.string.museum_new_room_title1:R.string.museum_edit_room_title1;
	}
	@Override
	protected void initView() {
		super.initView();
		deleteRoomLayout = (LinearLayout) getView(R.id.delete_room_layout);
		deleteRoom = (Button) getView(R.id.delete_room);
		edit_name = (EditText) getView(R.id.edit_name);
		typsLayout= (LinearLayout) getView(R.id.typs_layout);
		righttv.setText(getResources().getString(R.string.next));
		righttv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The name is checked after PatternUtil.replaceBlank, but the raw, unstripped text
				// is what gets passed on.
				if(PatternUtil.replaceBlank(edit_name.getText().toString()).equals("")){
				   baseactivity.showToast(R.string.museum_have_no_name_toast);
				   return;
				}else{
					Bundle bundle=new Bundle();
					bundle.putString("name",edit_name.getText().toString());
					if(data!=null){
						bundle.putSerializable("data",data);
					}
					baseactivity.add(NewRoomSecondFragment.class,bundle);
				}
			}
		});
		deleteRoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This depends on data, which only edit mode sets.
				creteaEnterdialog(1030, data.getId());
			}
		});
	}
	@Override
	public void onShow() {
		super.onShow();
		if(getBundle().getSerializable("data")!=null){
			data=(MuseumData) getBundle().getSerializable("data");
			righttv.setVisibility(View.VISIBLE);
			edit_name.setText(data.getName());
			typsLayout.setVisibility(View.VISIBLE);
		}else{
			data=null;
			righttv.setVisibility(View.VISIBLE);
			edit_name.setText("");
			typsLayout.setVisibility(View.GONE);
		}
		setTitleTv();
		baseactivity.setTarViewHidden(true);
		// Focus the name field and open the keyboard once the view is shown
		baseactivity.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// This runs 200 ms after onShow, giving the field time to be shown before it takes
				// focus and the soft keyboard is asked for.
				edit_name.requestFocus();
				edit_name.setFocusable(true);
				edit_name.setFocusableInTouchMode(true);
				InputMethodManager inputManager = (InputMethodManager) edit_name.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(edit_name, 0);
			}
		}, 200);
	}
	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
	}

}
