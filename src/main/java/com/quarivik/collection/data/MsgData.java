/*
 * Serializable message record with type codes, sender and product details, content, reply info and
 * an unread count. Its photo getters turn relative paths into absolute URLs on the app server, and
 * its unread getter formats the count for display. Equality uses the numeric id.
 */
package com.quarivik.collection.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 消息数据
 */
public class MsgData implements Serializable {

	/**
	 * Compared against getType; the codes are not contiguous (1 to 6, 11, 21, 41, 51).
	 */
	public static final int DROOL_TYPE = 1; //系统消息，垂涎我的馆
	public static final int DISMESSAGE_TYPE = 2; //系统消息，评论了我的馆
	public static final int LETTER_TYPE = 3; //系统消息， 新人关注
	public static final int MESSAGE_TYPE = 4; //我收到的信息
	public static final int LINK_TYPE=11;//互相关注的信息

	public static final int EDIT_PRODUCT_TYPE = 41; //被编辑
	public static final int ADD_PRODUCT_TYPE = 51; //被登录
	public static final int ADD_DYNAMIC_TYPE = 5; //动态被点赞
	public static final int DYNAMIC_DISMESSAGE_TYPE = 21;
	public static final int EDIT_USER_TYPE = 6;

	private int id;
	private int uid;
	/**
	 * The JSON key pid fills pId.
	 */
	@SerializedName("pid")
	private int pId;

	private int productid;
	private String uName;
	private String uPhoto;
	private String pPhoto;
	private String pName;
	private long addtime;
	private int type;
	private int unReadNum = 0; //代表有多少先消息没有读
	private String content;
	private String reuid; //回复人id
	private String reName; //回复人名字
	public int getId() {
		return id;
	}

	public int getUid() {
		return uid;
	}

	public String getuName() {
		return uName;
	}

	public String getuPhoto() {
		// File and http values pass through, and anything else gets the base URL; uPhoto must be
		// non-null.
		return uPhoto.startsWith("file") ? uPhoto : !uPhoto.startsWith("http") ? "http://www.museum-app.example/"
				+ uPhoto : uPhoto;
	}

	public String getpPhoto() {
		// Null gives "". A file URI is not exempt here, so it would get the base URL too.
		return pPhoto == null ? "" : !pPhoto.startsWith("http") ? "http://www.museum-app.example/" + pPhoto
				: pPhoto;
	}

	public String getpName() {
		return pName;
	}

	public int getpId() {
		return pId;
	}

	public long getAddtime() {
		return addtime;
	}

	public int getType() {

		return type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getProductid() {
		return productid;
	}

	@Override
	public boolean equals(Object obj) {
		boolean b = false;
		if (obj instanceof MsgData) {
			MsgData date = (MsgData) obj;
			// Equality compares only the numeric id.
			if (date.getId() == id) {
				b = true;
			}
		}
		return b;
	}

	public String getReuid() {
		return reuid;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Set uName
	 * 
	 */
	public void setuName(String uName) {
		this.uName = uName;
	}

	/**
	 * Set uPhoto
	 * 
	 */
	public void setuPhoto(String uPhoto) {
		this.uPhoto = uPhoto;
	}

	/**
	 * Set pId
	 * 
	 */
	public void setpId(int pId) {
		this.pId = pId;
	}

	/**
	 * Set addtime
	 * 
	 */
	public void setAddtime(long addtime) {
		this.addtime = addtime;
	}

	/**
	 * @return the unReadNum
	 */
	public int getUnReadNum() {
		return unReadNum;
	}

	public String getUnReadNumString() {
		// Returns "" for zero and otherwise the count as text, for example 3 gives "3".
		return unReadNum == 0 ? "" : unReadNum + "";
	}

	/**
	 * @param unReadNum the unReadNum to set
	 */
	public void setUnReadNum(int unReadNum) {
		this.unReadNum = unReadNum;
	}

	/**
	 * level starts at 0 and has only a getter.
	 */
	private int level = 0; //互相关注分组 ，按级排列
	public int getLevel() {
		return level;
	}

	
	public String getReName() {
		return reName;
	}

	public void setReName(String reName) {
		this.reName = reName;
	}

}
