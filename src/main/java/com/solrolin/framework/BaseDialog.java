/*
 * The title bar is removed in the constructor, before any content is set. The fixed width is
 * applied each time the dialog starts, with the height wrapping the content.
 */
package com.solrolin.framework;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog without a title whose window is width pixels wide.
 */
public class BaseDialog extends Dialog {
	private int width;

	public BaseDialog(BaseActivity context, int width) {
		super(context);
		this.width = width;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set here because installing the content resets the window to wrap its content.
		getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
