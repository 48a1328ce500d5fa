/*
 * Stand-in for JPush (cn.jpush.android.api), which is not served by any registry.
 * Receives the outcome of setAlias: code 0 is success.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	void gotResult(int responseCode, String alias, Set<String> tags);
}
