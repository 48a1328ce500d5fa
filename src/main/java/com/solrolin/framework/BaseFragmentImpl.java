/*
 * Contract that BaseActivityImpl relies on when switching pages: onShow and hide around each
 * switch, isMainPage as the pop fallback, and onKeyBack for the back key. It also names the view
 * hooks and result callbacks, and implementing HttpUrl gives each page its flag constants.
 */
package com.solrolin.framework;

import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragmentImpl extends Fragment implements HttpUrl {
	public abstract int getBackGroundId();

	protected abstract int getViewLayoutId();

	public abstract void getResult(Message msg);

	public abstract boolean errorResult(Message msg);

	public abstract String getTitle();

	public abstract int getTitleId();

	public abstract void onShow();

	public abstract boolean onKeyBack();

	public abstract void hide();

	public abstract boolean onBackPressed();

	public abstract boolean isMainPage();

	public abstract View getViewFromView();
}
