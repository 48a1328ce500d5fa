/*
 * Stand-in for TagView (me.kaede.tagview), which is not served by any registry.
 * Told which tag was tapped and its position in the order tags were added.
 */
package me.kaede.tagview;

public interface OnTagClickListener {

	void onTagClick(Tag tag, int position);
}
