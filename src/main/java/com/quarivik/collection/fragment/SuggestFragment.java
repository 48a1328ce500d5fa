/*
 * Collects feedback text and optional contact details and sends them with request 1041. A reply
 * shows a toast and returns to the previous screen. Both the back key and the left title button
 * leave without sending.
 */
package com.quarivik.collection.fragment;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quarivik.collection.R;
import com.solrolin.framework.PatternUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SuggestFragment extends CollectionBaseFragment {
	private EditText suggest_contact_connect;
	private EditText suggest_content;

	@Override
	protected void initView() {
		super.initView();
		lefttv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baseactivity.popToPre();
			}
		});
		righttv.setText(getResources().getString(R.string.dynamic_add_content_tv));
		righttv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		suggest_content = (EditText) getView(R.id.suggest_content);
		suggest_contact_connect = (EditText) getView(R.id.suggest_contact_connect);
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_suggest;
	}

	@Override
	public int getTitleId() {
		return R.string.setting_suggest;
	}

	@Override
	public boolean onKeyBack() {
		baseactivity.popToPre();
		return true;
	}

	@Override
	public void onShow() {
		super.onShow();
		// The content box takes focus, and a one-shot Timer asks for the soft keyboard 100 ms
		// later from the Timer's own thread.
		suggest_content.setFocusable(true);
		suggest_content.setFocusableInTouchMode(true);
		suggest_content.requestFocus();
		suggest_content.requestFocusFromTouch();
		this.baseactivity.setTarViewHidden(true);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// Cancelling inside run ends the Timer's thread after its single run.
				timer.cancel();
				InputMethodManager inputManager = (InputMethodManager) suggest_content.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(suggest_content, 0);
			}
		}, 100);
	}

	public void submit() {
		// Content that is blank after PatternUtil.replaceBlank is refused; otherwise the text goes
		// exactly as typed.
		if (PatternUtil.replaceBlank(suggest_content.getText().toString()).equals("")) {
			baseactivity.showToast(R.string.setting_suggest_content_none);
			return;
		} else {
			List<Object> objects = new ArrayList<Object>();

			objects.add(suggest_content.getText().toString());
			// The request holds the content and baseactivity.getPrevious(), plus the contact text
			// only when that is not blank, so it has two or three entries.
			objects.add(baseactivity.getPrevious());
			if (!PatternUtil.replaceBlank(suggest_contact_connect.getText().toString()).equals("")) {
				objects.add(suggest_contact_connect.getText().toString());
			}
			getData(1041, objects, true);
		}
	}

	@Override
	public void getResult(Message msg) {
		// Runs for every result without checking msg.what; the only getData call in this class is
		// request 1041.
		super.getResult(msg);
		baseactivity.showToast(R.string.setting_suggest_su);
		baseactivity.popToPre();

	}
}
