/*
 * Base page fragment that stacks a title bar above the page content in a vertical LinearLayout,
 * built once and returned again on later onCreateView calls. It uses the hosting BaseActivity for
 * data loading: getData hands a request and the fragment's handler to the activity, and the
 * handler routes each Result to getResult or to errorResult with a toast. Arguments are kept in
 * mBundle rather than in the framework fragment arguments, and are saved and restored with
 * instance state. onShow and hide track visibility, and BaseActivityImpl calls them when switching
 * pages. The main-page flags drive the activity's pop and back-key rules.
 */
package com.solrolin.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

public abstract class BaseFragment extends BaseFragmentImpl {
	protected BaseActivity baseactivity;
	private TitleLayoutView impl;
	/**
	 * Marks a page that popFragment may fall back to when its target is not in the stack.
	 */
	private boolean MainPage = false;
	/**
	 * Marks the page on which the back key asks to exit instead of going back.
	 */
	private boolean isFirstMainPage = false;
	public boolean isOnShow = false;
	protected LayoutInflater inflater;
	protected LinearLayout view;
	protected Bundle mBundle;

	@SuppressWarnings("unchecked")
	public <V extends View> V getView(int id) {
		return (V) view.findViewById(id);
	}

	protected abstract void initView();

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public int getTitleId() {
		return 0;
	}

	/**
	 * Order matters: the title bar is built, only along with a new root, before baseInitView adds
	 * it to the root, and onShow runs last, once both exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// The title bar is made only together with a new root, so a recreated view keeps the same
		// bar and content.
		if (view == null)
			impl = new TitleLayoutView(baseactivity, null);
		if (getTitleLayoutId() != 0) {
			impl.setTitleViewId(getTitleLayoutId());
			impl.initView();
		}
		view = (LinearLayout) baseInitView();
		baseactivity.removeParent(view);
		setBackGround();
		initView();
		onShow();
		return view;
	}

	public void setBackGround() {
		// getResources needs the fragment attached, so nothing is set before that.
		if (getBackGroundId() != 0 && isAdded()) {
			Drawable drawable = getResources().getDrawable(getBackGroundId());
			// Tries the id as a drawable first and falls back to reading it as a colour.
			if (drawable == null) {
				view.setBackgroundColor(getResources().getColor(getBackGroundId()));
			} else {
				view.setBackgroundDrawable(drawable);
			}
		}
	}

	public View baseInitView() {
		if (view == null) {
			View temp;
			// Content comes from the layout id, else from getViewFromView, else a blank View. The
			// title bar is added first so it sits on top, and the content fills the rest.
			if (getViewLayoutId() == 0) {
				temp = getViewFromView();
				if (temp == null)
					temp = new View(baseactivity);
			} else {
				temp = inflater.inflate(getViewLayoutId(), null);
			}
			view = new LinearLayout(baseactivity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			view.setOrientation(LinearLayout.VERTICAL);
			view.setLayoutParams(lp);
			view.addView(impl);
			view.addView(temp, lp);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		// Only a BaseActivity host is kept; other hosts leave baseactivity unset.
		if (activity instanceof BaseActivity) {
			baseactivity = (BaseActivity) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the same "mBundle" key that onSaveInstanceState writes.
		if (savedInstanceState != null)
			mBundle = savedInstanceState.getBundle("mBundle");
	}

	/**
	 * Created without a Looper argument, so it is bound to the Looper of the thread that
	 * constructs the fragment.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj must be a Result. A failed result goes to errorResult, and only a true
			// return shows its error message as a toast.
			baseactivity.dissLoding(msg.what);
			@SuppressWarnings("unchecked")
			Result<Object> result = (Result<Object>) msg.obj;
			if (!result.isSu()) {
				if (errorResult(msg)) {
					baseactivity.showToast(result.getErrorMsg());
				}
			} else {
				getResult(msg);
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Reset so that a destroyed fragment is not counted as showing.
		isOnShow = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public boolean onKeyBack() {
		return false;
	}

	public Bundle getBundle() {
		// Never returns null, but the fresh empty bundle is not stored, so writes to it are lost.
		return mBundle == null ? new Bundle() : mBundle;
	}

	public long getData(int urlFlag, List<Object> list, boolean isShow) {
		return baseactivity.getDataWithHandler(urlFlag, list, isShow, handler);
	}

	public long getData(int urlFlag, List<Object> list, boolean isShow, Handler thandler) {
		// A caller-supplied handler bypasses the default routing to getResult and errorResult.
		return baseactivity.getDataWithHandler(urlFlag, list, isShow, thandler);
	}

	public void getResult(Message msg) {
	}

	/**
	 * Returning true means the error message is shown as a toast; overriding to return false
	 * suppresses it.
	 */
	public boolean errorResult(Message msg) {
		return true;
	}

	@Override
	public int getBackGroundId() {
		return 0;
	}

	@Override
	public void onShow() {
		baseactivity.setTarViewHidden(false);
		// isOnShow is set only when the title bar exists, which is from onCreateView on.
		if (impl != null) {
			impl.setTitle();
			if (!isOnShow)
				isOnShow = true;
		}
	}

	@Override
	public void hide() {
		// Called from BaseActivityImpl.add when another page is shown, and also dismisses the
		// keyboard.
		isOnShow = false;
		if (baseactivity != null)
			baseactivity.hideSoftInput();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("mBundle", mBundle);
	}

	/**
	 * Stores the arguments locally without calling super, which avoids the framework's restriction
	 * on setting arguments on an active fragment. Read them with getBundle, not getArguments; they
	 * are saved with the fragment's state.
	 */
	@Override
	public void setArguments(Bundle args) {
		mBundle = args;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	public FrameworkApplication<?> getBaseApplication() {
		return ((FrameworkApplication<?>) this.baseactivity.getApplication());
	}

	public int getBackGroundIdFromString(String idName) {
		return baseactivity.getBackGroundIdFromString(idName);
	}

	public TitleLayoutView getImpl() {
		return impl;
	}

	public int getTitleLayoutId() {
		return 0;
	}

	public void setRightCustomView(int imageViewId, View.OnClickListener onClickListener) {
		// The title-bar setters need onCreateView to have run, because that is where the bar is
		// created.
		getImpl().setRightCustomView(imageViewId, onClickListener);
	}

	public void setRightCustomView(String st, View.OnClickListener onClickListener) {
		getImpl().setRightCustomView(st, onClickListener);
	}

	public void setRightCustomView(View view, View.OnClickListener onClickListener) {
		getImpl().setRightCustomView(view, onClickListener);
	}

	public void setLeftCustomView(int imagViewBgId, View.OnClickListener onClickListener) {
		getImpl().setLeftCustomView(imagViewBgId, onClickListener);
	}

	public void setLeftCustomView(String st, View.OnClickListener onClickListener) {
		getImpl().setLeftCustomView(st, onClickListener);
	}

	public void setLeftCustomView(View view, View.OnClickListener onClickListener) {
		getImpl().setLeftCustomView(view, onClickListener);
	}

	public void setLeftCustomViewHidden(boolean isHidden) {
		getImpl().setLeftHidden(isHidden);
	}

	public void setRightCustomViewHidden(boolean isHidden) {
		getImpl().setRightHidden(isHidden);
	}

	@Override
	public View getViewFromView() {
		return null;
	}

	public void setTitleViewHidden(boolean isHidden) {
		if (isHidden)
			getImpl().setVisibility(View.GONE);
		else
			getImpl().setVisibility(View.VISIBLE);
	}

	@Override
	public boolean isMainPage() {
		return MainPage;
	}

	public void setMainPage(boolean mainPage) {
		this.MainPage = mainPage;
	}

	public boolean isFirstMainPage() {
		return isFirstMainPage;
	}

	public void setFirstMainPage(boolean isFirstMainPage) {
		this.isFirstMainPage = isFirstMainPage;
	}
}
