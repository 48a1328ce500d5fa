/*
 * Shows a web page in a WebView, reading both the address and the title string id from the
 * fragment bundle under "url" and "titleid". Followed links load inside the same WebView, and both
 * the left title button and the back key pop to the previous fragment.
 */
package com.quarivik.collection.fragment;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarivik.collection.R;

public class WebViewFragment extends CollectionBaseFragment {

	private WebView webView;

	@Override
	protected int getViewLayoutId() {

		return R.layout.fragment_webview;
	}

	@Override
	protected void initView() {
		super.initView();
		webView = (WebView) getView(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true after loading the link keeps navigation inside this WebView.
				return true;
			}
		});
		lefttv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				baseactivity.popToPre();
			}
		});
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		// This runs on every onShow call, so the url is loaded again each time, after the tar view
		// has been hidden.
		webView.loadUrl(getBundle().getString("url"));
		setTitleTv();

	}

	@Override
	public int getTitleId() {

		return getBundle().getInt("titleid");
	}

	@Override
	public boolean onKeyBack() {
		baseactivity.popToPre();
		return true;
	}

}
