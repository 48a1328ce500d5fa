/*
 * Stand-in for TagView (me.kaede.tagview), which is not served by any registry.
 * Shows tags left to right as tappable item_tagview views on the shape_tagview background,
 * wrapping onto a new line when a tag no longer fits.
 */
package me.kaede.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.demo_cloud_tagview.R;

public class TagView extends ViewGroup {

	/** Space between tags on a line and between lines, in dp. */
	private static final int MARGIN_DP = 5;

	private OnTagClickListener onTagClickListener;

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void add(final Tag tag) {
		final int position = getChildCount();
		View item = LayoutInflater.from(getContext()).inflate(R.layout.item_tagview, null);
		item.setBackgroundResource(R.drawable.shape_tagview);
		((TextView) item.findViewById(R.id.tv_tag_item_contain)).setText(tag.text);
		// The delete mark is always hidden here, and no delete listener exists; the library shows
		// the mark on tags set as deletable and reports taps on it to a separate listener.
		item.findViewById(R.id.tv_tag_item_delete).setVisibility(View.GONE);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTagClickListener != null) {
					onTagClickListener.onTagClick(tag, position);
				}
			}
		});
		addView(item);
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		onTagClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int margin = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int lineHeight = 0;
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += lineHeight + margin;
				lineHeight = 0;
			}
			x += child.getMeasuredWidth();
			usedWidth = Math.max(usedWidth, x);
			x += margin;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int margin = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += lineHeight + margin;
				lineHeight = 0;
			}
			child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
			x += w + margin;
			lineHeight = Math.max(lineHeight, h);
		}
	}
}
