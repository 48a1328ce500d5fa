package com.quarivik.collection.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 收藏的产品数据
 */
public class ProductData implements Serializable {

	/**
	 * ProductData is passed whole between fragments through Bundle.putSerializable, so every field
	 * type it holds must be serializable.
	 */
	private List<String> deListIds; //赞过的用户id列表,删除时也是该集合为空
	private List<Integer> level; //该用户对与关注的级层关系

	/** The id. */
	@SerializedName("id")
	private String id;

	@SerializedName("name")
	private String name;

	@SerializedName("username")
	private String uName;

	@SerializedName("price")
	private String price;

	/**
	 * Kept as a String. WaterfallAdapter shows the price only when this is "1".
	 */
	@SerializedName("issale")
	private String issale;

	@SerializedName("userid")
	private String userid;

	/**
	 * The raw value may be relative. getUserUrl returns it in prefixed form.
	 */
	@SerializedName("usericon")
	private String userUrl;

	@SerializedName("content")
	private String content;

	@SerializedName("con_content")
	private String con_content;

	private String contact;

	private List<ConfigureData> con_configure;

	private List<ConfigureData> type_content;

	@SerializedName("addtime")
	private String addTime;

	/**
	 * hot and num are Strings here, while AttData keeps hot as an int.
	 */
	@SerializedName("hot")
	private String hot;
	
	@SerializedName("num")
	private String num;
	
	private int dis_num; //评论的数量

	private int drool_num; //被垂涎的数量

	@SerializedName("thumb")
	private String thumb;

	/**
	 * WaterfallAdapter reads index 0, so this must be non-empty for a displayed item. Entries may
	 * be file paths, http URLs or paths relative to the base URL.
	 */
	@SerializedName("images")
	private List<String> images;

	/**
	 * Holds one map per image, with int keys "width" and "height", in the same order as images.
	 * getImageHeight unboxes both keys, so neither may be missing.
	 */
	@SerializedName("imagesinfo")
	private List<HashMap<String, Integer>> infos;

	@SerializedName("imageids")
	private List<String> imageids;

	private boolean isCollect; //是否被收藏

	private boolean isLink; //是否加关注

	/**
	 * When true, WaterfallAdapter shows the phone_state icon.
	 */
	private boolean state;

	private String unit; //单位

	private boolean isInRoom;

	/**
	 * When true, WaterfallAdapter shows only the delete layout for this item.
	 */
	private boolean isDel = false;

	private String localId;
	

	public List<Integer> getLevel() {
		return level;
	}

	public void setLevel(List<Integer> level) {
		this.level = level;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUserid() {
		return userid;
	}

	public String getContent() {
		return content;
	}

	public String getAddTime() {
		return addTime;
	}
	public String getHot() {
		return hot;
	}

	public String getThumb() {
		return thumb;
	}

	public String getIssale() {
		return issale;
	}

	public String getPrice() {
		return price;
	}
	
	public String getNum() {
		return num;
	}


	public String getuName() {
		return uName;
	}

	public List<String> getImages() {
		return images;
	}

	public String getUserUrl() {
		// null gives "". A value not starting with "http" gets the base URL prepended, which
		// keeps the adapter's own prefix check from adding it a second time.
		return userUrl == null ? "" : !userUrl.startsWith("http") ? "http://www.museum-app.example/" + userUrl
				: userUrl;
	}

	public int getDis_num() {
		return dis_num;
	}
	public void setDis_num(int dis_num){
		this.dis_num=dis_num;
	}

	public int getDrool_num() {
		return drool_num;
	}
	public void setDrool_num(int drool_num){
		this.drool_num=drool_num;
	}

	public boolean isCollect() {
		return isCollect;
	}

	public void setCollect(boolean isCollect) {
		this.isCollect = isCollect;
	}

	/**
	 * Get con_content Param.
	 * 
	 * @return the con_content
	 */
	public String getCon_content() {
		return con_content;
	}

	/**
	 * Get state Param.
	 * 
	 * @return the state
	 */
	public boolean isState() {
		return state;
	}

	public boolean isLink() {
		return isLink;
	}

	public void setLink(boolean isLink) {
		this.isLink = isLink;
	}

	/**
	 * Get unit Param.
	 * 
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * Get isInRoom Param.
	 * 
	 * @return the isInRoom
	 */
	public boolean isInRoom() {
		return isInRoom;
	}

	/**
	 * Set isInRoom Param.
	 * 
	 * @param isInRoom
	 *            the isInRoom to set
	 */
	public void setInRoom(boolean isInRoom) {
		this.isInRoom = isInRoom;
	}

	/**
	 * Get isDel Param.
	 * 
	 * @return the isDel
	 */
	public boolean isDel() {
		return isDel;
	}

	public List<String> getImageids() {
		return imageids;
	}

	public List<ConfigureData> getCon_configure() {
		// Never returns null. When the field is unset, it returns a fresh empty list, and adding
		// to that list stores nothing in this object.
		return con_configure == null ? new ArrayList<ConfigureData>() : con_configure;
	}

	public List<ConfigureData> getType_content() {
		// Unlike getCon_configure, this returns null when the field is unset.
		return type_content;
	}

	public List<HashMap<String, Integer>> getInfos() {
		return infos;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses id only; a product without an id (not yet saved) equals one without an id.
		boolean b = false;
		if (obj instanceof ProductData) {
			ProductData date = (ProductData) obj;
			if (date.getId() == null ? id == null : date.getId().equals(id)) {
				b = true;
			}
		}
		return b;
	}

	public List<String> getDeListIds() {
		return deListIds;
	}

	public void setDeListIds(List<String> deListIds) {
		this.deListIds = deListIds;
	}

	/**
	 * Set id Param.
	 * 
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Set name Param.
	 * 
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Set uName Param.
	 * 
	 * @param uName
	 *            the uName to set
	 */
	public void setuName(String uName) {
		this.uName = uName;
	}

	/**
	 * Set userid Param.
	 * 
	 * @param userid
	 *            the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * Set userUrl Param.
	 * 
	 * @param userUrl
	 *            the userUrl to set
	 */
	public void setUserUrl(String userUrl) {
		this.userUrl = userUrl;
	}

	/**
	 * Set content Param.
	 * 
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Set con_content Param.
	 * 
	 * @param con_content
	 *            the con_content to set
	 */
	public void setCon_content(String con_content) {
		this.con_content = con_content;
	}

	/**
	 * Set addTime Param.
	 * 
	 * @param addTime
	 *            the addTime to set
	 */
	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	/**
	 * Set hot Param.
	 * 
	 * @param hot
	 *            the hot to set
	 */
	public void setHot(String hot) {
		this.hot = hot;
	}

	/**
	 * Set thumb Param.
	 * 
	 * @param thumb
	 *            the thumb to set
	 */
	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	/**
	 * Set issale Param.
	 * 
	 * @param issale
	 *            the issale to set
	 */
	public void setIssale(String issale) {
		this.issale = issale;
	}

	/**
	 * Set price Param.
	 * 
	 * @param price
	 *            the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Set num Param.
	 * 
	 * @param num
	 *            the num to set
	 */
	public void setNum(String num) {
		this.num = num;
	}

	/**
	 * Set images Param.
	 * 
	 * @param images
	 *            the images to set
	 */
	public void setImages(List<String> images) {
		this.images = images;
	}

	/**
	 * Set imageids Param.
	 * 
	 * @param imageids
	 *            the imageids to set
	 */
	public void setImageids(List<String> imageids) {
		this.imageids = imageids;
	}

	/**
	 * Set infos Param.
	 * 
	 * @param infos
	 *            the infos to set
	 */
	public void setInfos(List<HashMap<String, Integer>> infos) {
		this.infos = infos;
	}

	/**
	 * Set state Param.
	 * 
	 * @param state
	 *            the state to set
	 */
	public void setState(boolean state) {
		this.state = state;
	}

	/**
	 * Set unit Param.
	 * 
	 * @param unit
	 *            the unit to set
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Set isDel Param.
	 * 
	 * @param isDel
	 *            the isDel to set
	 */
	public void setDel(boolean isDel) {
		this.isDel = isDel;
	}

	/**
	 * Set con_configure Param.
	 * 
	 * @param con_configure
	 *            the con_configure to set
	 */
	public void setCon_configure(List<ConfigureData> con_configure) {
		this.con_configure = con_configure;
	}

	/**
	 * Set type_content Param.
	 * 
	 * @param type_content
	 *            the type_content to set
	 */
	public void setType_content(List<ConfigureData> type_content) {
		this.type_content = type_content;
	}

	/**
	 * @return the contact
	 */
	public String getContact() {
		return contact;
	}

	/**
	 * @param contact
	 *            the contact to set
	 */
	public void setContact(String contact) {
		this.contact = contact;
	}

	/**
	 * Get localId Param.
	 * 
	 * @return the localId
	 */
	public String getLocalId() {
		return localId;
	}

	/**
	 * Set localId Param.
	 * 
	 * @param localId
	 *            the localId to set
	 */
	public void setLocalId(String localId) {
		this.localId = localId;
	}

}
