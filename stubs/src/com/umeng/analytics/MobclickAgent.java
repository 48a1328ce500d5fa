/*
 * Stand-in for Umeng analytics (com.umeng.analytics), which is not served by any registry in the
 * version the code calls. Nothing is counted or sent: every call does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void setCatchUncaughtExceptions(boolean enable) {
	}

	public static void openActivityDurationTrack(boolean enable) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onKillProcess(Context context) {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}
}
