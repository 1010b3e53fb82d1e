/*
 * Handles phones that turn off Wi-Fi when the screen goes dark, which breaks location fixes that
 * rely on Wi-Fi. Service start clears the saved flag. Each success passes screen and mobile state
 * to LocationStatusManager. A failure that matches this pattern wakes the screen so Wi-Fi
 * reconnects.
 */
package com.torvavio.wuliu.services;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.amap.api.location.AMapLocation;

/**
 * 有的手机熄屏后会关闭 Wi-Fi，只靠 Wi-Fi 定位时会因此失败；识别出这种情况时点亮屏幕让 Wi-Fi 重新连上。
 */
public class WifiAutoCloseDelegate implements IWifiAutoCloseDelegate {

	/**
	 * 只有打开了 Wi-Fi 时才需要处理
	 */
	@Override
	public boolean isUseful(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager != null && wifiManager.isWifiEnabled();
	}

	@Override
	public void initOnServiceStarted(Context context) {
		LocationStatusManager.getInstance().resetToInit(context);
	}

	@Override
	public void onLocateSuccess(Context context, boolean isScreenOn, boolean isMobileAvailable) {
		LocationStatusManager.getInstance().onLocationSuccess(context, isScreenOn, isMobileAvailable);
	}

	/**
	 * 熄屏、Wi-Fi 断开、网络类错误，且此前亮屏时只靠 Wi-Fi 能定位：判定为熄屏关 Wi-Fi 所致
	 */
	@Override
	public void onLocateFail(Context context, int errorCode, boolean isScreenOn, boolean isWifiConnected) {
		// All four conditions must hold. A connection error while the screen is on, or while Wi-Fi
		// is connected, has some other cause. Without an earlier screen-on success on Wi-Fi alone,
		// there is no sign that Wi-Fi was enough.
		if (errorCode == AMapLocation.ERROR_CODE_FAILURE_CONNECTION && !isScreenOn && !isWifiConnected
				&& LocationStatusManager.getInstance().isLocableOnScreenOn(context)) {
			PowerManagerUtil.getInstance().wakeUpScreen(context);
		}
	}
}
