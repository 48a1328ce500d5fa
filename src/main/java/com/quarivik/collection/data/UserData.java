/*
 * Profile of a user and their museum as the server returns it, used both for the signed-in user
 * and for museums being viewed. Most fields are read-only; the counters, follow state, phone
 * visibility and sound flag have setters, so a screen can update its copy after an action without
 * fetching the profile again. Because it is Serializable, EditUserInfoFragment can receive it and
 * pass it on in a Bundle under "data".
 */
package com.quarivik.collection.data;

import java.io.Serializable;
import java.util.List;

/**
 * 用户数据
 */
public class UserData implements Serializable {

	private String id;
	private String name;
	private String image; //头像
	private String museum; //馆名
	private String museum_sign;
	private String museum_photo;
	private String sign;
	/**
	 * Shown as it is in the birthday field, which BirthdayView later refills as three parts joined
	 * by "-".
	 */
	private String birthday;
	/**
	 * EditUserInfoFragment checks man only for 0 and woman for any other value, and sends 0 or 1
	 * back.
	 */
	private int sex; //0 男
	private String country;
	private String province;
	private String city;
	/**
	 * null when no phone is bound.
	 */
	private String phone;
	/**
	 * view_num has no setter, unlike the other counters, so it changes only when a new profile is
	 * parsed.
	 */
	private int view_num;
	private int follow_num;
	private int fans_num;
	private int product_num;
	private int collect_num;
	private int dynamic_num;
	/**
	 * Typed list, so Gson builds Product_roomData elements.
	 */
	private List<Product_roomData> product_room;
	private boolean collect; //是否已关注该馆
	private boolean haveQQ;
	private boolean haveWechat;
	private String qq_name;
	private String weixin_name;
	private int phone_setting; //0 所有人可见, 1 互相关注可见, 2 仅自己
	/**
	 * The same flag the setting "message_sound" changes on the server.
	 */
	private boolean message_sound;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public String getMuseum() {
		return museum;
	}

	public String getMuseum_sign() {
		return museum_sign;
	}

	public String getMuseum_photo() {
		return museum_photo;
	}

	public String getSign() {
		return sign;
	}

	public String getBirthday() {
		return birthday;
	}

	public int getSex() {
		return sex;
	}

	public String getCountry() {
		return country;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getPhone() {
		return phone;
	}

	public int getView_num() {
		return view_num;
	}

	public int getFollow_num() {
		return follow_num;
	}

	public void setFollow_num(int follow_num) {
		this.follow_num = follow_num;
	}

	public int getFans_num() {
		return fans_num;
	}

	public void setFans_num(int fans_num) {
		this.fans_num = fans_num;
	}

	public int getProduct_num() {
		return product_num;
	}

	public void setProduct_num(int product_num) {
		this.product_num = product_num;
	}

	public int getCollect_num() {
		return collect_num;
	}

	public void setCollect_num(int collect_num) {
		this.collect_num = collect_num;
	}

	public int getDynamic_num() {
		return dynamic_num;
	}

	public void setDynamic_num(int dynamic_num) {
		this.dynamic_num = dynamic_num;
	}

	/**
	 * Returns the live list, so any change made through it also changes this profile.
	 */
	public List<Product_roomData> getProduct_room() {
		return product_room;
	}

	public boolean isCollect() {
		return collect;
	}

	public void setCollect(boolean collect) {
		this.collect = collect;
	}

	public boolean isHaveQQ() {
		return haveQQ;
	}

	public boolean isHaveWechat() {
		return haveWechat;
	}

	public String getQq_name() {
		return qq_name;
	}

	public String getWeixin_name() {
		return weixin_name;
	}

	public int getPhone_setting() {
		return phone_setting;
	}

	public void setPhone_setting(int phone_setting) {
		this.phone_setting = phone_setting;
	}

	/**
	 * The getter name differs from the field name; it reads message_sound, which is the only sound
	 * flag here.
	 */
	public boolean isHaveSound() {
		return message_sound;
	}

	public void setMessage_sound(boolean message_sound) {
		this.message_sound = message_sound;
	}
}
