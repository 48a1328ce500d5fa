/*
 * Keeps the host activity cast to BaseActivity from onAttach, so any host must extend
 * BaseActivity. onCreateView inflates the subclass layout without attaching it and calls initView
 * before returning. initView can therefore find views through view and reach the app through
 * getBaseApplication.
 */
package com.solrolin.framework;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog fragment whose content is the layout getViewLayoutId names. initView runs once that
 * layout is inflated into view; the dialog already exists then.
 */
public abstract class BaseDialogFragment extends DialogFragment {
	protected BaseActivity baseactivity;
	protected View view;

	protected abstract int getViewLayoutId();

	protected abstract void initView();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		baseactivity = (BaseActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(getViewLayoutId(), container, false);
		initView();
		return view;
	}

	public FrameworkApplication<?> getBaseApplication() {
		return baseactivity.getBaseApplication();
	}
}
