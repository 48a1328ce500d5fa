/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served by any registry.
 * The QQ platform; see Platform for what it does.
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

	public static final String NAME = "QQ";

	@Override
	public String getName() {
		return NAME;
	}
}
