/*
 * Persisted lead-page and ad display flags, all false by default.
 */
package com.torvavio.wuliu.config;

import net.duohuo.dhroid.util.Perference;

public class SettingPerference  extends Perference {

	public boolean isShowLeadCar = false;
	public boolean isShowLeadDriver = false;
	public boolean isShowLeadConsignor = false;
	public	boolean isShowAd = false;
}
