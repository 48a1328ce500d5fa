package com.quarivik.collection.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Attribute entry built from a TypeData or a ConfigureData. Equality depends on id alone.
 */
public class AttData implements Serializable {

	/** The type. */
	private int type;
	
	private int hot;

	/** The name. */
	private String name;

	/** The id. */
	private String id;

	private String pid;

	/**
	 * Gson fills content from the JSON key "value".
	 */
	@SerializedName("value")
	private String content;

	private boolean isOwn;

	private boolean isSelect;

	/**
	 * A TypeData entry gets type 1 and starts unselected. pid and content stay null.
	 */
	public AttData(TypeData data) {
		type = 1;

		id = data.getId();
		name = data.getName();
		isOwn = data.isOwn();
		isSelect = false;
		hot = data.getHot();
	}

	private boolean isEdit;

	public AttData(ConfigureData data) {
		type = 2;
		id = data.getId();
		// This later assignment wins, so entries built from ConfigureData end with type -1. isOwn,
		// isSelect and hot keep their defaults.
		type = -1;
		name = data.getName();
		pid = data.getPid();
		isEdit = data.isEdit();
	}

	public AttData() {
	}

	/**
	 * Get id Param.
	 * 
	 * @return the id
	 */
	public String getId() {
		return id;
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
	 * Get name Param.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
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
	 * Get type Param.
	 * 
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Set type Param.
	 * 
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Get pid Param.
	 * 
	 * @return the pid
	 */
	public String getPid() {
		return pid;
	}

	@Override
	public boolean equals(Object obj) {
		// Two entries with the same id are equal whatever their type. A null id on the other
		// object throws.
		boolean b = false;
		if (obj instanceof AttData) {
			AttData date = (AttData) obj;
			if (date.getId().equals(id)) {
				b = true;
			}
		}
		return b;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isOwn() {
		return isOwn;
	}

	public void setOwn(boolean isOwn) {
		this.isOwn = isOwn;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public int getHot() {
		return hot;
	}

	public void setHot(int hot) {
		this.hot = hot;
	}

}
