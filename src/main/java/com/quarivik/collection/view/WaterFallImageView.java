/*
 * Only the XML inflation constructor is declared, so this view can be created from layouts but not
 * with new and a bare Context.
 */
package com.quarivik.collection.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image of a waterfall card or a photo cell. Its size is whatever the adapter writes into its
 * layout params (the height follows the image's aspect ratio), so it adds nothing to ImageView.
 */
public class WaterFallImageView extends ImageView {

	public WaterFallImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
