/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served by any registry.
 * Hands out the QQ, WeChat and WeChat Moments platforms by name; init and stop do nothing.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

	private static final Platform[] PLATFORMS = { new QQ(), new Wechat(), new WechatMoments() };

	public static void initSDK(Context context) {
	}

	public static void stopSDK() {
	}

	public static Platform getPlatform(Context context, String name) {
		return getPlatform(name);
	}

	/** The platform with this name, or null for an unknown name. */
	public static Platform getPlatform(String name) {
		for (Platform platform : PLATFORMS) {
			if (platform.getName().equals(name)) {
				return platform;
			}
		}
		return null;
	}
}
