/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served by any registry.
 * The signed-in user's details as a platform keeps them: user id, nickname, icon, gender
 * ("m"/"f") and, for WeChat, the unionid.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {

	/**
	 * Held only in memory here, whereas ShareSDK stores a platform's details so they outlast the
	 * app's process.
	 */
	private final HashMap<String, String> values = new HashMap<String, String>();

	public String get(String key) {
		return values.get(key);
	}

	public String getUserId() {
		return values.get("userID");
	}

	public String getUserName() {
		return values.get("nickname");
	}

	public String getUserIcon() {
		return values.get("icon");
	}

	public String getUserGender() {
		return values.get("gender");
	}

	void put(String key, String value) {
		values.put(key, value);
	}

	void copyFrom(PlatformDb other) {
		values.clear();
		values.putAll(other.values);
	}

	void clear() {
		values.clear();
	}
}
