/*
 * Read-only comment in a thread: author, text, time, floor number and an optional reply target,
 * with the avatar path resolved to a full address when read.
 */
package com.quarivik.collection.data;

/**
 * 评论数据
 */
public class DisData {

	private String userId; //评论人id
	private String userName;
	private String userUrl; //评论人头像, may be relative to the site
	private String content;
	private long time;
	private int floor; //楼层
	/**
	 * null when the comment replies to nobody.
	 */
	private String replyUserId;
	private String replyUserName;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Example: "a/b.jpg" becomes the site base plus "a/b.jpg", while a value starting with "https"
	 * is returned as it is, because it also starts with "http".
	 */
	public String getUserUrl() {
		// Same rule as ProductData.getUserUrl: null gives "", a relative path gets the base URL.
		return userUrl == null ? "" : !userUrl.startsWith("http") ? "http://www.museum-app.example/" + userUrl
				: userUrl;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}

	public int getFloor() {
		return floor;
	}

	public String getReplyUserId() {
		return replyUserId;
	}

	public String getReplyUserName() {
		return replyUserName;
	}
}
