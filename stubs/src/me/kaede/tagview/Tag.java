/*
 * Stand-in for TagView (me.kaede.tagview), which is not served by any registry.
 * One tag: the text it shows.
 */
package me.kaede.tagview;

public class Tag {

	/**
	 * Text is the only field here; the library's Tag also carries style fields such as colors.
	 */
	public String text;

	public Tag(String text) {
		this.text = text;
	}
}
