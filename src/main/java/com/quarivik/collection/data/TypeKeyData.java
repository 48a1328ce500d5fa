/*
 * Read-only search keyword of a category that holds just its name.
 */
package com.quarivik.collection.data;

/**
 * 搜索用的分类关键字
 */
public class TypeKeyData {

	private String name;

	public String getName() {
		return name;
	}
}
