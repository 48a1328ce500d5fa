/*
 * Upload credential reply: names.get(i) is the key for the i-th file, so the files must be sent in
 * the same order.
 */
package com.quarivik.collection.data;

import java.util.List;

/**
 * 七牛上传凭证, with the storage keys to upload the files under, in file order.
 */
public class TokenData {

	private String token;
	private List<String> names;

	public String getToken() {
		return token;
	}

	public List<String> getNames() {
		return names;
	}
}
