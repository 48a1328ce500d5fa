/*
 * Casts its Context to BaseActivity, so it must be created with an activity. Inflated with no
 * parent, the content has no layout params of its own, so it is added with this LinearLayout's
 * wrap-content defaults. setBackGround then copies the content's background onto this layout.
 */
package com.solrolin.framework;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A view whose content is the layout getViewLayoutId names, or, when that is 0, the view
 * CreateView builds. Both run inside this constructor, before a subclass's own constructor body.
 */
public abstract class BaseView extends LinearLayout {
	protected BaseActivity baseActivity;
	protected View baseView;

	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		baseActivity = (BaseActivity) context;
		if (getViewLayoutId() == 0) {
			baseView = CreateView();
		} else {
			baseView = inflate(context, getViewLayoutId(), null);
		}
		addView(baseView);
		setBackGround();
	}

	public abstract View CreateView();

	public abstract int getViewLayoutId();

	/**
	 * This view takes the background of its content, so any space around the content matches it.
	 */
	public void setBackGround() {
		Drawable drawable = baseView.getBackground();
		if (drawable != null) {
			// A new drawable from the constant state gives this layout its own instance, so one
			// drawable object is not shared by two views.
			setBackgroundDrawable(drawable.getConstantState().newDrawable());
		}
	}
}
