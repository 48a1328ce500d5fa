/*
 * Base for an app's request table. A subclass maps an integer flag to three things: the url, the
 * form parameters as NameValuePairs, and a parsed Result. All requests share one Gson instance.
 * getString and getBoolean normalise loose parameter values into text, and getResult decodes reply
 * JSON into any declared type.
 */
package com.solrolin.framework;

import com.google.gson.Gson;

import org.apache.http.NameValuePair;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

/**
 * Maps a request flag to its url, its parameters and the type of its reply. HttpUtil and
 * UploadThread call the three abstract methods for every request.
 */
public abstract class ParseImpl {
	/**
	 * One Gson per parser, used both to encode collections in getString and to decode replies in
	 * getResult.
	 */
	private Gson gson = new Gson();

	public ParseImpl() {
	}

	public abstract List<NameValuePair> InitObject(int flag, List<Object> list);

	public abstract Result<?> ParseObject(int flag, String json);

	public abstract String getHttpUrl(int flag);

	/**
	 * Parameter text: null gives "", a list is sent as its JSON array, anything else as its
	 * String.valueOf.
	 */
	public String getString(Object object) {
		if (object == null) {
			return "";
		}
		if (object instanceof Collection) {
			return gson.toJson(object);
		}
		return String.valueOf(object);
	}

	/**
	 * True for Boolean.TRUE or the text "true" in any letter case.
	 */
	public boolean getBoolean(Object object) {
		return Boolean.parseBoolean(getString(object));
	}

	/**
	 * Taking a reflective Type rather than a Class lets callers decode parameterised replies, such
	 * as a Result wrapping a list, which a plain Class token cannot express.
	 */
	public <T> T getResult(String json, Type type) {
		return gson.fromJson(json, type);
	}
}
