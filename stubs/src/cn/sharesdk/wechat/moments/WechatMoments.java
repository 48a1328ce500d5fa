/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served by any registry.
 * The WechatMoments platform; see Platform for what it does.
 */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

	public static final String NAME = "WechatMoments";

	@Override
	public String getName() {
		return NAME;
	}
}
