/*
 * Reports mobile data and Wi-Fi state through ConnectivityManager; the location code uses it to
 * see which network a fix could rely on.
 */
package com.torvavio.wuliu.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 移动网络与 Wi-Fi 的状态。
 */
public class NetUtil {

	private static NetUtil instance;

	public static synchronized NetUtil getInstance() {
		if (instance == null) {
			instance = new NetUtil();
		}
		return instance;
	}

	/**
	 * 移动数据网络是否可用
	 */
	public boolean isMobileAvailable(Context context) {
		NetworkInfo info = networkInfo(context, ConnectivityManager.TYPE_MOBILE);
		// Mobile counts as soon as it is available, even if not connected; Wi-Fi below must
		// actually be connected.
		return info != null && info.isAvailable();
	}

	/**
	 * Wi-Fi 是否已连接
	 */
	public boolean isWifiConnected(Context context) {
		NetworkInfo info = networkInfo(context, ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	@SuppressWarnings("deprecation")
	private NetworkInfo networkInfo(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo returns null when the device has no network of that type, and both
		// callers then answer false.
		return cm.getNetworkInfo(type);
	}
}
