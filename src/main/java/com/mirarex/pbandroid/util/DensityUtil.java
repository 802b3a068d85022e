/*
 * Converts dp to pixels using the screen density of the given context.
 */
package com.mirarex.pbandroid.util;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp to pixels, rounded: 15 dp at density 2.0 gives 30 px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
