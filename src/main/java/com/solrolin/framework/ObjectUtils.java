/*
 * Reflective creation helper: it builds an object from its class and turns any construction
 * failure into null after printing the stack trace.
 */
package com.solrolin.framework;

public class ObjectUtils {

	/**
	 * Builds an object through its public no-arg constructor; null when that fails.
	 */
	public static Object createInstance(Class<?> c) {
		try {
			return c.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
