/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served by any registry.
 * Hands a message to a Handler.Callback on the main thread, now or after a delay.
 */
package cn.sharesdk.framework.utils;

import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;

public class UIHandler {

	public static boolean sendMessage(Message msg, Callback callback) {
		return sendMessageDelayed(msg, 0, callback);
	}

	public static boolean sendMessageDelayed(final Message msg, long delayMillis, final Callback callback) {
		return new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.handleMessage(msg);
			}
		}, delayMillis);
	}
}
