/*
 * Change-password form with old, new and repeated-new fields. The title bar's left button and the
 * back key both pop to the previous screen, and the right "finish" button runs sumbitData. That
 * method checks the fields in order and, if all pass, sends request 1040 with the user id and
 * getMd5 of the old and new passwords. Any result that arrives is shown as success and closes the
 * screen. onShow puts focus on the old-password field and then opens the soft keyboard from a
 * one-shot Timer.
 */
package com.quarivik.collection.fragment;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.solrolin.framework.PatternUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ModifyPasswordFragment extends CollectionBaseFragment
{
	private TextView used_pass_edt;
	private TextView new_pass_edt;
	private TextView re_new_pass_edt;

	@Override
	protected void initView()
	{
		super.initView();
		used_pass_edt = (TextView) getView(R.id.used_pass_edt);
		new_pass_edt = (TextView) getView(R.id.new_pass_edt);
		re_new_pass_edt = (TextView) getView(R.id.re_new_pass_edt);
		lefttv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				baseactivity.popToPre();
			}
		});
		righttv.setText(R.string.finish);
		righttv.setBackgroundResource(R.drawable.register_new_btn);
		righttv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				sumbitData();
			}
		});
	}

	@Override
	protected int getViewLayoutId()
	{
		return R.layout.fragment_modify_password;
	}

	@Override
	public int getTitleId()
	{
		return R.string.setting_modify_pswd;
	}

	/**
	 * Returning true marks the back key as handled after popping.
	 */
	@Override
	public boolean onKeyBack()
	{
		baseactivity.popToPre();
		return true;
	}

	@Override
	public void onShow()
	{
		super.onShow();
		baseactivity.setTarViewHidden(true);
		// The field is made focusable first so the focus requests below take effect.
		used_pass_edt.setFocusable(true);
		used_pass_edt.setFocusableInTouchMode(true);
		used_pass_edt.requestFocus();
		used_pass_edt.requestFocusFromTouch();
		baseactivity.setTarViewHidden(true);
		// The keyboard request runs 100 ms after the focus calls; the task cancels its own Timer
		// so its thread ends after this single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				timer.cancel();

				InputMethodManager inputManager = (InputMethodManager) used_pass_edt
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(used_pass_edt, 0);
			}
		}, 100);
	}

	public void sumbitData()
	{
		// Checks stop at the first failure; blanks are stripped only for the emptiness tests,
		// while the match test compares raw text, so "ab " and "ab" do not match.
		if (PatternUtil.replaceBlank(used_pass_edt.getText().toString())
				.equals(""))
		{
			baseactivity.showToast(R.string.setting_modify_pswd_oldpass_none);
		} else if (PatternUtil.replaceBlank(new_pass_edt.getText().toString())
				.equals(""))
		{
			baseactivity.showToast(R.string.setting_modify_pswd_newpass_none);
		} else if (PatternUtil.replaceBlank(re_new_pass_edt.getText().toString())
				.equals(""))
		{
			baseactivity.showToast(R.string.setting_modify_pswd_renewpass_none);
		} else if (!new_pass_edt.getText().toString()
				.equals(re_new_pass_edt.getText().toString()))
		{
			baseactivity.showToast(R.string.setting_modify_pswd_newpass_error);
		} else
		{
			List<Object> objects = new ArrayList<Object>();
			objects.add(getUserid());
			// The repeated field is not sent; only user id, old and new values go in that order.
			objects.add(getMd5(used_pass_edt.getText().toString()));
			objects.add(getMd5(new_pass_edt.getText().toString()));
			this.getData(1040, objects, true);
		}
	}

	@Override
	public void getResult(Message msg)
	{
		// msg is not inspected; every delivered result shows the success toast and pops.
		super.getResult(msg);
		baseactivity.showToast(R.string.setting_modify_pswd_su);
		baseactivity.popToPre();
	}
}
