/*
 * Builds a title bar as a RelativeLayout whose height is picked from the screen width and whose
 * background comes from the activity's title background resource, or black when that is 0.
 * CreateView puts a centred title TextView in it, with a left slot and a right slot placed beside
 * the title. The setLeft/RightCustomView overloads fill a slot with one child tagged LEFTID or
 * RIGHTID, and reuse that child when it is already there. initView instead inflates the layout id
 * set by setTitleViewId. The setters use the title TextView and the slot containers, so they need
 * CreateView to have run first.
 */
package com.solrolin.framework;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TitleLayoutView extends BaseView {
	private TextView textView;
	/**
	 * Fixed view ids: TITLEID anchors the slots, and LEFTID/RIGHTID mark the single child of each
	 * slot, so findViewById tells whether a slot is already filled.
	 */
	public static final int TITLEID = 100001;
	public static final int LEFTID = 100002;
	public static final int RIGHTID = 100003;
	/**
	 * Layout resource that initView inflates and getViewLayoutId returns; it stays 0 until
	 * setTitleViewId is called.
	 */
	private int TitleViewId;
	private View LeftCustomView;
	private View RightCustomView;
	// 左边间隙，单位为dp
	private static int leftMargin = 0;
	// 右边间隙，单位为dp
	private static int RightMargin = 0;
	/**
	 * Color resource ids, not ARGB values, because they go through getResources().getColor; 0
	 * means the slot text is white.
	 */
	private int LeftTextColor;
	private int RightTextColor;

	public TitleLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Clears the children, builds the sized container and puts the inflated layout inside it at
	 * full width and the container's height, then stores it as baseView, adds it to this view and
	 * calls setBackGround.
	 */
	public void initView() {
		this.removeAllViews();
		RelativeLayout rlContainer = new RelativeLayout(baseActivity);
		// Pixel height by screen width: for example a width of 480 gives 75 px, 720 gives 96, and
		// 1080 gives 150.
		int nPx = getResources().getDisplayMetrics().widthPixels;
		int px;
		if (nPx <= 240) {
			px = 26;
		} else if (nPx <= 320) {
			px = 38;
		} else if (nPx <= 480) {
			px = 75;
		} else if (nPx <= 720) {
			px = 96;
		} else {
			px = 150;
		}

		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, px);
		if (baseActivity.getTitleBg() != 0) {
			Drawable titlebgDrawable = getResources().getDrawable( baseActivity.getTitleBg());
			if (titlebgDrawable != null) {
				rlContainer.setBackgroundDrawable(titlebgDrawable);
				// A taller background wins: with px 96 and a drawable whose minimum height is 120,
				// the bar becomes 120 px high.
				if( lParams.height < titlebgDrawable.getMinimumHeight() ){
					lParams.height = titlebgDrawable.getMinimumHeight();
				}
			} else {
				// When no drawable results, the same id is read as a color resource instead.
				rlContainer.setBackgroundColor(getResources().getColor(baseActivity.getTitleBg()));
			}
		} else {
			rlContainer.setBackgroundColor(getResources().getColor(
					android.R.color.black));
		}
		rlContainer.setLayoutParams(lParams);
		View viewtop = inflate(baseActivity, this.getViewLayoutId(), null);
		// Uses lParams.height rather than px, so the inflated view matches any height raised by
		// the background drawable.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, lParams.height);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlContainer.addView(viewtop, lp);
		baseView = rlContainer;
		this.addView(baseView);
		setBackGround();
	}

	@Override
	public View CreateView() {
		RelativeLayout rlContainer = new RelativeLayout(baseActivity);
		int nPx = getResources().getDisplayMetrics().widthPixels;
		int px;
		if (nPx <= 240) {
			px = 26;
		} else if (nPx <= 320) {
			px = 38;
		} else if (nPx <= 480) {
			px = 75;
		} else if (nPx <= 720) {
			px = 96;
		} else {
			px = 150;
		}

		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, px);
		if (baseActivity.getTitleBg() != 0) {
			Drawable titlebgDrawable = getResources().getDrawable(
					baseActivity.getTitleBg());
			if (titlebgDrawable != null) {
				rlContainer.setBackgroundDrawable(titlebgDrawable);
				if( lParams.height < titlebgDrawable.getMinimumHeight() ){
					lParams.height = titlebgDrawable.getMinimumHeight();
				}
				
			} else {
				rlContainer.setBackgroundColor(getResources().getColor(
						baseActivity.getTitleBg()));
			}
		} else {
			rlContainer.setBackgroundColor(getResources().getColor(
					android.R.color.black));
		}
		rlContainer.setLayoutParams(lParams);
		textView = new TextView(baseActivity);
		textView.setId(TITLEID);
		String st = null ;
		// A nonzero title resource id on the activity's old fragment wins over its plain title
		// string; a null string leaves the text empty.
		if( baseActivity.getOldFragment().getTitleId() != 0){
			st = baseActivity.getResources().getString(baseActivity.getOldFragment().getTitleId());
		}else{
			st = baseActivity.getOldFragment().getTitle();
		}
		
		if (st != null)
			textView.setText(st);
		// setTextSize(float) works in scaled pixels (sp).
		textView.setTextSize( 16 );
		textView.setTextColor(getResources().getColor(
				android.R.color.white));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlContainer.addView(textView, lp);

		// The left slot starts as an empty RelativeLayout; the setLeftCustomView overloads add its
		// one child later.
		LeftCustomView = new RelativeLayout(baseActivity);
		RelativeLayout.LayoutParams Leftp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// The margin is converted from dp only here, so setLeftMargin must come before CreateView
		// to affect this bar.
		Leftp.leftMargin = getLeftMargin();
		Leftp.addRule(RelativeLayout.CENTER_VERTICAL);
		Leftp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		// Anchored to both the parent's left edge and the title's left side, so the slot stays
		// between the edge and the title.
		Leftp.addRule(RelativeLayout.LEFT_OF,TITLEID);
		rlContainer.addView(LeftCustomView, Leftp);

		RightCustomView = new RelativeLayout(baseActivity);
		RelativeLayout.LayoutParams Rightp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		Rightp.rightMargin = getRightMargin();
		Rightp.addRule(RelativeLayout.CENTER_VERTICAL);
		Rightp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Mirror of the left slot: anchored to the parent's right edge and to the title's right
		// side.
		Rightp.addRule(RelativeLayout.RIGHT_OF,TITLEID);

		rlContainer.addView(RightCustomView, Rightp);

		return rlContainer;
	}

	/**
	 * Takes an ARGB color value, unlike the resource ids kept in LeftTextColor and RightTextColor.
	 */
	public void setTextViewColor(int textViewColor){
		textView.setTextColor(textViewColor);
	}
	
	public void setTextViewSize( float textSize) {
		textView.setTextSize(textSize);
	}
	
	/**
	 * 这个title是否隐藏,true为隐藏，否则显示
	 * @param isHidden
	 */
	public void setTitleViewHidden( boolean isHidden ){
		// GONE also gives up the bar's layout space, so the content below moves up.
		if( isHidden ){
			this.setVisibility(View.GONE);
		}else{
			this.setVisibility(View.VISIBLE);
		}
	}

	// 设置左边自定义的view
	public void setLeftCustomView(View view, OnClickListener onClickListener) {
		// Acts only when the slot has no LEFTID child yet; otherwise both the view and the
		// listener are ignored.
		if (LeftCustomView.findViewById(LEFTID) == null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The caller's id is overwritten with LEFTID so that setLeftHidden and the text and
			// image overloads find this view.
			view.setId(LEFTID);
			// Called before addView, which throws if the view still has a parent.
			baseActivity.removeParent(view);
			((RelativeLayout) LeftCustomView).addView(view, lp);
			view.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Reuses the existing LEFTID child as a TextView or creates an 18 sp one. On either path it
	 * applies LeftTextColor or white, then sets the text and the click handler.
	 */
	public void setLeftCustomView(String st, OnClickListener onClickListener) {

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// This local shadows the title field, so the title TextView is left unchanged.
		TextView textView = null;

		if (LeftCustomView.findViewById(LEFTID) != null) {
			textView = (TextView) LeftCustomView.findViewById(LEFTID);
			if( LeftTextColor != 0){
				textView.setTextColor(getResources().getColor(LeftTextColor)) ;
			}else{
				textView.setTextColor(getResources().getColor(android.R.color.white)) ;
			}
		} else {
			textView = new TextView(baseActivity);
			textView.setTextSize( 18 );
			textView.setId(LEFTID);
			if( LeftTextColor != 0){
				textView.setTextColor(getResources().getColor(LeftTextColor)) ;
			}else{
				textView.setTextColor(getResources().getColor(android.R.color.white)) ;
			}
			((RelativeLayout) LeftCustomView).addView(textView, lp);
		}

		textView.setText(st);
		// Each call replaces the earlier handler. A null listener makes a click call
		// baseActivity.back().
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (onClickListener != null) {
					onClickListener.onClick(arg0);
				} else {
					baseActivity.back();
				}
			}
		});

	}
	/**
	 * Hides or shows only the LEFTID child, not the slot itself; nothing happens while the slot is
	 * empty.
	 */
	public void setLeftHidden( boolean isHidden){
		View hidivview = LeftCustomView.findViewById(LEFTID);
		if( hidivview != null){
			if(isHidden) {
				hidivview.setVisibility(View.GONE);
			}else{
				hidivview.setVisibility(View.VISIBLE);
			}
				
		}
	}
	

	/**
	 * Image version of the left slot: reuses the LEFTID child as an ImageView or adds a new one,
	 * and a null listener again falls back to baseActivity.back().
	 */
	public void setLeftCustomView(int imagViewId,
			OnClickListener onClickListener) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ImageView imageView = null;
		if (LeftCustomView.findViewById(LEFTID) != null) {
			imageView = (ImageView) LeftCustomView
					.findViewById(LEFTID);
		} else {
			imageView = new ImageView(baseActivity);
			((RelativeLayout) LeftCustomView).addView(imageView, lp);
			imageView.setId(LEFTID);
		}

		imageView.setImageResource(imagViewId);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (onClickListener != null) {
					onClickListener.onClick(arg0);
				} else {
					baseActivity.back();
				}
			}
		});
	}

	/**
	 * Same rules as the left View overload: it is ignored once a RIGHTID child exists, and the
	 * view is detached first, then re-tagged.
	 */
	public void setRightCustomView(View view, OnClickListener onClickListener) {
		if (RightCustomView.findViewById(RIGHTID) == null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			baseActivity.removeParent(view);
			view.setId(RIGHTID);
			((RelativeLayout) RightCustomView).addView(view, lp);
			view.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Mirrors the left text overload, except that a null listener makes a click do nothing instead
	 * of going back.
	 */
	public void setRightCustomView(String st, OnClickListener onClickListener) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		TextView textView = null;
		if (RightCustomView.findViewById(RIGHTID) != null) {
			textView = (TextView) RightCustomView
					.findViewById(RIGHTID);
			if( RightTextColor != 0){
				textView.setTextColor(getResources().getColor(RightTextColor)) ;
			}else{
				textView.setTextColor(getResources().getColor(android.R.color.white)) ;
			}
		} else {
			textView = new TextView(baseActivity);
			textView.setTextSize( 18 );
			textView.setId(RIGHTID);
			if( RightTextColor != 0){
				textView.setTextColor(getResources().getColor(RightTextColor)) ;
			}else{
				textView.setTextColor(getResources().getColor(android.R.color.white)) ;
			}
			((RelativeLayout) RightCustomView).addView(textView, lp);
		}
		textView.setText(st);
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (onClickListener != null) {
					onClickListener.onClick(arg0);
				} 
			}
		});

	}
	
	/**
	 * Affects only the RIGHTID child; nothing happens when the slot is empty.
	 */
	public void setRightHidden( boolean isHidden){
		View hidivview = RightCustomView.findViewById(RIGHTID);
		if( hidivview != null){
			if( isHidden ){
				hidivview.setVisibility(View.GONE);
			}else{
				hidivview.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Image version of the right slot; a null listener makes a click do nothing.
	 */
	public void setRightCustomView(int imageViewId, OnClickListener onClickListener) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ImageView imageView = null;
		if (RightCustomView.findViewById(RIGHTID) != null) {
			imageView = (ImageView) RightCustomView
					.findViewById(RIGHTID);
		} else {
			imageView = new ImageView(baseActivity);
			((RelativeLayout) RightCustomView).addView(imageView, lp);
			imageView.setId(RIGHTID);
		}
		imageView.setImageResource(imageViewId);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (onClickListener != null) {
					onClickListener.onClick(arg0);
				} 
			}
		});

	}

	@Override
	public int getViewLayoutId() {

		return TitleViewId;
	}

	public void setTitleViewId(int titleViewId) {
		TitleViewId = titleViewId;
	}

	public View getLeftCustomView() {
		return LeftCustomView;
	}

	/**
	 * Only replaces the field; the view is not added to any layout. The overloads that add
	 * children cast it to RelativeLayout, so it must be one.
	 */
	public void setLeftCustomView(View leftCustomView) {
		LeftCustomView = leftCustomView;
	}

	public View getRightCustomView() {
		return RightCustomView;
	}

	public void setRightCustomView(View rightCustomView) {
		RightCustomView = rightCustomView;
	}

	/**
	 * Converts the stored dp value to pixels on each call through DpUtil.Dp2Px.
	 */
	public int getLeftMargin() {
		return DpUtil.Dp2Px(baseActivity, leftMargin);
	}

	/**
	 * Writes a static field, so the value applies to every instance that builds its bar
	 * afterwards.
	 */
	public void setLeftMargin(int leftmargin) {
		leftMargin = leftmargin;
	}

	public int getRightMargin() {
		return DpUtil.Dp2Px(baseActivity, RightMargin);
	}

	public void setRightMargin(int rightMargin) {
		RightMargin = rightMargin;
	}

	/**
	 * Re-reads the fragment title with the same priority as CreateView, but a null title string is
	 * passed straight to setText.
	 */
	public void setTitle() {
		if( baseActivity.getOldFragment().getTitleId() != 0){
			textView.setText(baseActivity.getResources().getString(baseActivity.getOldFragment().getTitleId()));
		}else{
			textView.setText(baseActivity.getOldFragment().getTitle());
		}
	}

	public int getLeftTextColor() {
		return LeftTextColor;
	}

	/**
	 * Expects a color resource id; 0 restores the white default on the next text call.
	 */
	public void setLeftTextColor(int leftTextColor) {
		LeftTextColor = leftTextColor;
	}

	public int getRightTextColor() {
		return RightTextColor;
	}

	public void setRightTextColor(int rightTextColor) {
		RightTextColor = rightTextColor;
	}

}
