/*
 * Stores in shared preferences whether a location fix has succeeded while the screen was on and no
 * mobile network was available. Only such a success sets the flag to true. resetToInit, called
 * when the service starts, sets it back to false. WifiAutoCloseDelegate reads it when a fix fails.
 */
package com.torvavio.wuliu.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记录“亮屏且没有移动网络（只靠 Wi-Fi）时能否定位成功”，供 WifiAutoCloseDelegate 判断熄屏后的定位失败是否因 Wi-Fi 被关。
 */
public class LocationStatusManager {

	private static final String PREFS_NAME = "location_status";
	private static final String KEY_LOCABLE_SCREEN_ON = "locable_screen_on";

	private static LocationStatusManager instance;

	public static synchronized LocationStatusManager getInstance() {
		if (instance == null) {
			instance = new LocationStatusManager();
		}
		return instance;
	}

	/**
	 * 清除记录的状态，服务（重新）启动时调用
	 */
	public void resetToInit(Context context) {
		saveLocableOnScreenOn(context, false);
	}

	public void onLocationSuccess(Context context, boolean isScreenOn, boolean isMobileAvailable) {
		// A success with mobile data available does not prove that Wi-Fi alone is enough, so it
		// changes nothing.
		if (isScreenOn && !isMobileAvailable) {
			saveLocableOnScreenOn(context, true);
		}
	}

	public boolean isLocableOnScreenOn(Context context) {
		return prefs(context).getBoolean(KEY_LOCABLE_SCREEN_ON, false);
	}

	private void saveLocableOnScreenOn(Context context, boolean locable) {
		// commit writes synchronously, so a later read sees the value, and the value persists
		// across process restarts.
		prefs(context).edit().putBoolean(KEY_LOCABLE_SCREEN_ON, locable).commit();
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
