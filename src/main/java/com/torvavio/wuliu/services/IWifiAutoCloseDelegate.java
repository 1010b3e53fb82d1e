/*
 * Declares the callbacks a location service uses to decide on and drive automatic Wi-Fi closing,
 * based on locate outcomes and screen state.
 */
package com.torvavio.wuliu.services;

import android.content.Context;

public interface IWifiAutoCloseDelegate {

	void initOnServiceStarted(Context context);

	boolean isUseful(Context context);

	void onLocateSuccess(Context context, boolean isScreenOn,
			boolean isMobileAvailable);

	void onLocateFail(Context context, int errorCode, boolean isScreenOn,
			boolean isWifiConnected);
}
