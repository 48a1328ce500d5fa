/*
 * Carries one photo through picking and uploading: its path, rotation, position in the batch,
 * width and height, and the server id once uploaded.
 */
package com.quarivik.collection.data;

import java.io.Serializable;

/**
 * 一张待上传或已上传的照片. url holds what setUrl received: a local file path or an http URL.
 */
public class PhotoInfo implements Serializable {

	private String url;
	private int rotion; //旋转角度
	/**
	 * Position of the photo in its upload batch; EditUserInfoFragment sets it to the current list
	 * size before adding, which gives 0, 1 and so on.
	 */
	private int index;
	private int[] info; //{宽, 高}
	/**
	 * Server id of an uploaded photo. "" for a photo picked on this device.
	 */
	private String pid = "";

	public PhotoInfo() {
	}

	/**
	 * The address for the image loader: an http URL unchanged, a local path as a file:// URI.
	 */
	public String getUrl() {
		return url.startsWith("http") ? url : "file://" + url;
	}

	/**
	 * The path or URL as it was set.
	 */
	public String getReUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getRotion() {
		return rotion;
	}

	public void setRotion(int rotion) {
		this.rotion = rotion;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int[] getInfo() {
		return info;
	}

	public void setInfo(int[] info) {
		this.info = info;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}
}
