/*
 * Mutable category record; its setters let the menu screens toggle own and reorder hot without
 * rebuilding the object, and Serializable lets a category be passed whole.
 */
package com.quarivik.collection.data;

import java.io.Serializable;
import java.util.List;

/**
 * 藏品分类. Equality uses id alone, so a fresh TypeData carrying only an id finds the matching
 * entry through indexOf.
 */
public class TypeData implements Serializable {

	private String id;
	private String name;
	private boolean own; //是否在用户自己的菜单里
	private int hot; //用户菜单里的排序位置
	private List<ConfigureData> configures; //该分类的参数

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

	public boolean isOwn() {
		return own;
	}

	public void setOwn(boolean own) {
		this.own = own;
	}

	public int getHot() {
		return hot;
	}

	public void setHot(int hot) {
		this.hot = hot;
	}

	public List<ConfigureData> getConfigures() {
		return configures;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TypeData) {
			TypeData data = (TypeData) obj;
			// Two categories without an id count as equal, and hashCode keeps to this rule by
			// hashing a null id to 0.
			return id == null ? data.getId() == null : id.equals(data.getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
