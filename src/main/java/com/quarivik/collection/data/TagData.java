/*
 * Read-only push tag that holds only its tid.
 */
package com.quarivik.collection.data;

/**
 * 推送标签
 */
public class TagData {

	private String tid;

	public String getTid() {
		return tid;
	}
}
