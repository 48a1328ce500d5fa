/*
 * Stand-in for JPush (cn.jpush.android.api), which is not served by any registry.
 * There is no push service here: init does nothing and setAlias reports success with the alias.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void init(Context context) {
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		// The callback runs at once on the calling thread, whereas JPush calls it later, once its
		// server has answered.
		callback.gotResult(0, alias, null);
	}
}
