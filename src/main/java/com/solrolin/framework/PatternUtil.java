/*
 * Regex helpers that strip all whitespace from text and check mobile numbers against the default
 * rule or a caller-given pattern.
 */
package com.solrolin.framework;

import java.util.regex.Pattern;

public class PatternUtil {
	// 中国大陆手机号
	private static final String CHINA_RULE = "^1(3|5|7|8|4)\\d{9}";

	/**
	 * Removes every space, tab and line break.
	 */
	public static String replaceBlank(String st) {
		return st.replaceAll("\\s", "");
	}

	/**
	 * The default rule wants 11 digits: 1, then one of 3, 5, 7, 8 or 4, then nine more digits.
	 * matches() needs the whole string, so a leading plus or an extra digit fails.
	 */
	public static boolean isMobileNO(String mobile) {
		return isMobileNO(CHINA_RULE, mobile);
	}

	/**
	 * True when the whole text matches the rule.
	 */
	public static boolean isMobileNO(String rule, String mobile) {
		return Pattern.compile(rule).matcher(mobile).matches();
	}
}
