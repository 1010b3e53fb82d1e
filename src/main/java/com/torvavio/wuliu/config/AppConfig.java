/*
 * App-wide constants for database, API and app versions, device id, hotline and test flag.
 */
package com.torvavio.wuliu.config;

import cn.jpush.android.api.JPushInterface;

import com.torvavio.wuliu.App;

public interface AppConfig {
	public final static int DB_VERSION = 1;
	public final static String API_VERSION = "3.1";
	public static final int VERSION_CODE = 29;
	public static final String VERSION_NAME = "V1.0.0";
	/**
	 * Not a compile-time constant, so it is computed once when the interface is first initialized,
	 * and App.instance must be set by then.
	 */
	public final static String DEVICE_ID = JPushInterface.getRegistrationID(App.instance);

	public static final String THIRD_ACCOUNT_KEY = "YOUR_THIRD_ACCOUNT_KEY";
	public static final String HOT_LINE = "";
	public static final boolean isTest = false;
}
