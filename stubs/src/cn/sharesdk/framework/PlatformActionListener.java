/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served by any registry.
 * Receives the outcome of a platform's authorize() or share().
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
