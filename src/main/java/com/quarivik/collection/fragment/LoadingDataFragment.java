/*
 * Shows a loading dialog whose background frame animation starts when the view is built. show sets
 * the visible flag and displays the dialog only while the activity is not paused. dismiss clears
 * the flag and stops the same animation instance. isCanVisible reports the flag.
 */
package com.quarivik.collection.fragment;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;

import com.quarivik.collection.R;
import com.solrolin.framework.BaseActivity;
import com.solrolin.framework.BaseDialogFragment;
import com.solrolin.framework.LoadingDataImpl;

public class LoadingDataFragment extends BaseDialogFragment implements LoadingDataImpl{

	/** For the framework, which makes the dialog anew when it recreates the activity; onAttach sets baseactivity. */
	public LoadingDataFragment() {
	}

	public LoadingDataFragment(BaseActivity activity) {
		this.baseactivity=activity;
	}
	
	@Override
	protected void initView() {
		View v=view.findViewById(R.id.LodingLayout);
		AnimationDrawable animationDrawable=(AnimationDrawable) v.getBackground();
		animationDrawable.start();
		// Storing the drawable in the tag lets dismiss stop this same instance.
		v.setTag(animationDrawable);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(baseactivity);
		return dialog;
	}
	
	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_loding_data;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		View v=view.findViewById(R.id.LodingLayout);
		AnimationDrawable animationDrawable=(AnimationDrawable) v.getTag();
		// The flag is cleared even when no drawable was stored.
		isV=false;
		v.clearAnimation();
		if(animationDrawable!=null){
			animationDrawable.stop();
		}
	}

	private boolean isV=false;
	
	@Override
	public void show(String tag) {
		isV=true;	
		// While the activity is paused the flag stays true but nothing is shown. The tag argument
		// is ignored, and "loading" is always used.
		if(!baseactivity.isPause){
			show(baseactivity.getSupportFragmentManager(), "loading");
		}
	}

	@Override
	public boolean isCanVisible() {
		return isV;
	}
}
