/*
 * Read-only room record as the server sends it; MuseumData is the mutable row the room list shows.
 */
package com.quarivik.collection.data;

import java.io.Serializable;

/**
 * 展厅数据, an entry of UserData's product_room.
 */
public class Product_roomData implements Serializable {

	private String id;
	private String name;
	private String num; //展厅里藏品的数量

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNum() {
		return num;
	}
}
