/*
 * Holds one string at a time; each setJsonLog call replaces the previous text.
 */
package com.solrolin.framework;

/**
 * Keeps the last JSON text the app received, for a crash report.
 */
public class CrashHandler {
	private String jsonLog;

	public void setJsonLog(String st) {
		jsonLog = st;
	}
}
