/*
 * Private-message record shared by letters loaded from the server, letters sent from this device
 * and letters that arrive by push; a push is turned into one through the MsgData constructor.
 */
package com.quarivik.collection.data;

/**
 * 私信数据. A letter sent from this device carries a localId, which the server echoes back in
 * its reply; equality uses localId alone so the reply finds the local item.
 */
public class LetterData {

	private String id;
	private String uid; //发信人id
	private String uname;
	private String uPhoto;
	private String content;
	private long time;
	private long localId;

	public LetterData() {
	}

	/**
	 * A letter that arrived as a push message.
	 */
	public LetterData(MsgData data) {
		// String.valueOf turns whatever type MsgData.getUid returns into the String form that uid
		// uses.
		uid = String.valueOf(data.getUid());
		uname = data.getuName();
		uPhoto = data.getuPhoto();
		content = data.getContent();
		// id stays null and localId stays 0 for a pushed letter.
		time = data.getAddtime();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getuPhoto() {
		return uPhoto;
	}

	public void setuPhoto(String uPhoto) {
		this.uPhoto = uPhoto;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getLocalId() {
		return localId;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LetterData) {
			// Every letter never given a localId holds 0, so all such letters, for example two
			// pushed ones, equal each other.
			return ((LetterData) obj).getLocalId() == localId;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the long into an int the way Long.hashCode does, which keeps it consistent with
		// equals on localId.
		return (int) (localId ^ (localId >>> 32));
	}
}
