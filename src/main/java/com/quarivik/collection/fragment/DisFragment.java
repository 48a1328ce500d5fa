/*
 * Sends a text comment or reply as request 1013 with pid, the text, the user id, type and reuid.
 * The bundle values are read again on each show. The right title text submits, and any result
 * shows a success toast, clears the field and goes back.
 */
package com.quarivik.collection.fragment;

import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.quarivik.collection.R;

import java.util.ArrayList;
import java.util.List;

public class DisFragment extends CollectionBaseFragment {
	private EditText  editText;

	private String reuid, pid, type;

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragemnt_dis;
	}

	@Override
	protected void initView() {
		super.initView();
		editText = (EditText) getView(R.id.content);
		righttv.setText(getResources().getString(R.string.dynamic_add_content_tv));
		righttv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sumbit();
			}
		});
	}

	@Override
	public int getTitleId() {
		return R.string.msg_sen_dis_title;
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		pid = getBundle().getString("pid");
		reuid = getBundle().getString("reuid");
		type = getBundle().getString("type");

	}

	public void sumbit() {
		// Only an exactly empty string is rejected; whitespace-only text is sent.
		if (editText.getText().toString().equals("")) {
			baseactivity.showToast(R.string.dynamic_dis_hint);
		} else {
			baseactivity.hideSoftInput();
			List<Object> objects = new ArrayList<>();
			objects.add(pid);
			objects.add(editText.getText().toString());
			objects.add(getBaseApplication().getUserData().getId());
			objects.add(type);
			objects.add(reuid);
			getData(1013, objects, true);
		}
	}

	@Override
	public void getResult(Message msg) {
		// msg is not read here; every call shows the success toast and leaves the screen.
		super.getResult(msg);
		baseactivity.showToast(getResources().getString(R.string.dynamic_dis_su));
		editText.setText("");
		baseactivity.back();
	}
}
