/*
 * Mutable row of the room list; setters let a caller copy in a room's id, name and count, and
 * Serializable lets the row be passed as a serializable value.
 */
package com.quarivik.collection.data;

import java.io.Serializable;

/**
 * 展厅列表的一项, built from a Product_roomData. The "new room" entry has id "".
 */
public class MuseumData implements Serializable {

	private String id;
	private String name;
	/**
	 * Kept as a String and shown as it is by ExAdapter as the room's count.
	 */
	private String num;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}
}
