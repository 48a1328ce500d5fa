/*
 * Typed view of the framework envelope: getters and setters over the inherited code and result
 * fields, so parsed replies and replies built by hand share one type.
 */
package com.quarivik.collection.data;

/**
 * Reply envelope of the app. Gson fills the inherited code and result fields; ParseUitl also
 * builds one itself for unreadable replies. getResult and getRe return the same payload.
 */
public class Result<T> extends com.solrolin.framework.Result<T> {

	public Result() {
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}
}
