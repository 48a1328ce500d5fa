/*
 * Clips the normal ImageView drawing to a path rebuilt on every onDraw from the current size, so
 * the shape follows layout changes without extra calls. The setters only store type and radius and
 * invalidate; setCustom also sets the placeholder image. Any type other than 0 gets the rounded
 * rectangle.
 */
package com.quarivik.collection.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Avatar and thumbnail image clipped to a shape: type 0 (the default) is a circle, type 1 a
 * rectangle with rounded corners. A radius of 0 keeps the default corner of 5 dp.
 */
public class CustomImageView extends ImageView {
	public static final int TYPE_CIRCLE = 0;
	public static final int TYPE_ROUND = 1;
	private static final int DEFAULT_RADIUS_DP = 5;

	private int type = TYPE_CIRCLE;
	private int radius;
	private Path path = new Path();
	private RectF rect = new RectF();

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setType(int type) {
		this.type = type;
		invalidate();
	}

	/**
	 * radius in dp, used by the rounded type.
	 */
	public void setTypeAndRadius(int type, int radius) {
		this.radius = radius;
		setType(type);
	}

	/**
	 * Shape, corner radius and the placeholder shown until an image is loaded.
	 */
	public void setCustom(int type, int radius, int defaultId) {
		setTypeAndRadius(type, radius);
		setImageResource(defaultId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		rect.set(0, 0, getWidth(), getHeight());
		if (type == TYPE_CIRCLE) {
			// The circle fits the shorter side: a 100x60 view gets a radius-30 circle centred at
			// (50,30).
			path.addCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2,
					Path.Direction.CW);
		} else {
			// The dp value becomes pixels through the screen density: radius 0 at density 2 gives
			// 5 dp, or 10 px corners.
			float r = (radius == 0 ? DEFAULT_RADIUS_DP : radius) * getResources().getDisplayMetrics().density;
			path.addRoundRect(rect, r, r, Path.Direction.CW);
		}
		// save and restore limit the clip to this view's own drawing.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
