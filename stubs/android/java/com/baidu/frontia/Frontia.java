/*
 * Stand-in for the Baidu Frontia SDK entry point (social share part): init (accepts the app key), hands out the share
 * object. Only what ShareActivity calls.
 */
package com.baidu.frontia;

import android.content.Context;

import com.baidu.frontia.api.FrontiaSocialShare;

public class Frontia {
	private static FrontiaSocialShare socialShare;

	public static boolean init(Context ctx, String key) {
		return true;
	}

	public static synchronized FrontiaSocialShare getSocialShare() {
		if (socialShare == null)
			socialShare = new FrontiaSocialShare();
		return socialShare;
	}
}
