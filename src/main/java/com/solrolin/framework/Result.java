/*
 * Typed reply envelope: the success flag and the error text are both derived from the code and
 * payload that Gson filled in.
 */
package com.solrolin.framework;

/**
 * Envelope of every server reply, filled by Gson from {"code":..,"result":..}. Code 1 means
 * success and 0 failure; on failure result carries the server's message.
 */
public class Result<T> {
	protected int code;
	protected T result;

	/**
	 * Any code other than 1 counts as failure, including a code missing from the JSON, which stays
	 * at 0.
	 */
	public boolean isSu() {
		return code == 1;
	}

	public T getRe() {
		return result;
	}

	/**
	 * The failure message is the payload itself when it is text; any other payload gives "".
	 */
	public String getErrorMsg() {
		if (result instanceof String) {
			return (String) result;
		}
		return "";
	}
}
