/*
 * Reads the active network from ConnectivityManager and reduces it to a connected flag or a
 * transport type. A missing service, no active network, or a network that is not yet connected all
 * read as not ready or false.
 */
package com.mirarex.pbandroid.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态，取自当前活动的网络
 */
public class NetStatus {

	public static final int NET_OK = 1; // 网络已连接
	public static final int NET_NOT_PREPARE = 3; // 网络未就绪

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return null;
		return cm.getActiveNetworkInfo();
	}

	public static int getNetState(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info != null && info.isConnected())
			return NET_OK;
		return NET_NOT_PREPARE;
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Only the active network is checked, so a connected Wi-Fi network that is not the active
		// one still gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// 移动数据网络
	public static boolean is3G(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
