/*
 * Converts between dp and pixels using the screen density, rounding to the nearest; for example,
 * 10 dp at density 1.5 gives 15 px.
 */
package com.solrolin.framework;

import android.content.Context;

public class DpUtil {

	public static int Dp2Px(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int Px2Dp(Context context, int px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
