/*
 * Read-only holder for one banner ad; the fields have getters only, so they are set by whatever
 * parses the server reply.
 */
package com.quarivik.collection.data;

/**
 * 广告数据. url is the page opened on a tap, "" for none; image is the banner picture.
 */
public class AdData {

	private String url;
	private String image;

	public String getUrl() {
		return url;
	}

	public String getImage() {
		return image;
	}
}
