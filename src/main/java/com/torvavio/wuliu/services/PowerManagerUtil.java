/*
 * Reports whether the screen is on and can briefly wake it. The location code uses these calls to
 * tell screen-off failures apart and to bring Wi-Fi back.
 */
package com.torvavio.wuliu.services;

import android.content.Context;
import android.os.PowerManager;

/**
 * 屏幕状态与点亮屏幕。
 */
public class PowerManagerUtil {

	/** 点亮屏幕后保持的时间 */
	private static final long WAKE_TIME = 3000;

	private static PowerManagerUtil instance;

	public static synchronized PowerManagerUtil getInstance() {
		if (instance == null) {
			instance = new PowerManagerUtil();
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	public boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	@SuppressWarnings("deprecation")
	public void wakeUpScreen(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "wuliu:location");
		// With a timeout the lock is released by itself after three seconds, so no release call is
		// needed; ACQUIRE_CAUSES_WAKEUP turns the screen on.
		wakeLock.acquire(WAKE_TIME);
	}
}
