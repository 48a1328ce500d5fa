/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served by any registry.
 * The Wechat platform; see Platform for what it does.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	@Override
	public String getName() {
		return NAME;
	}
}
