/*
 * Runs a sticky background service that asks the AMap client for a fresh fix every 30 seconds.
 * Each successful fix is written into one shared LocationBean and sent as a local broadcast. The
 * service's own receiver picks that broadcast up and posts the position to the server, plus a path
 * point for the way order when the role and order id allow it. A Wi-Fi delegate, when it reports
 * itself useful at start, is told the result of every fix. The receiver is registered in onCreate,
 * before onStartCommand starts locating, and is removed in onDestroy.
 */
package com.torvavio.wuliu.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.torvavio.wuliu.bean.LocationBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.net.NetRequest;
import com.torvavio.wuliu.tools.DataCacheManager;
import com.torvavio.wuliu.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.util.GsonTools;

public class LocationServices extends NotiService {

	/**
	 * The same action both labels the outgoing broadcast and filters the receiver, so the receiver
	 * only reacts to this service's own fixes.
	 */
	public final static String RECEIVER_ACTION = "location_in_background";

	/**
	 * One instance is reused, and each successful fix overwrites its fields before it is
	 * broadcast.
	 */
	private LocationBean bean;
	/**
	 * Defaults to 0 when the extra is absent, and 0 suppresses the transPath post.
	 */
	private int wayOrderId;
	private UserPerference perference;
	/**
	 * Counts every listener callback, whether the fix succeeded or failed.
	 */
	private int locationCount;
	private DataCacheManager dataCache;
	private NetRequest netRequest = new NetRequest();
	private AMapLocationClient mLocationClient;
	private AMapLocationClientOption mLocationOption;
	private DhDB db = Ioc.get(DhDB.class);
	private IWifiAutoCloseDelegate mWifiAutoCloseDelegate = new WifiAutoCloseDelegate();
	/**
	 * Set only when isUseful returns true at a start command and never cleared here; it gates the
	 * delegate's success and failure calls.
	 */
	private boolean mIsWifiCloseable = false;

	@Override
	public void onCreate() {
		super.onCreate();
		perference = Ioc.get(UserPerference.class);
		dataCache = DataCacheManager.getInstance();
		bean = new LocationBean();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(RECEIVER_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(locationChangeBroadcastReceiver, intentFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		try {
			// A sticky restart can deliver a null intent, in which case the exception is caught
			// and the previous wayOrderId is kept.
			wayOrderId = intent.getIntExtra("wayOrderId", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(mWifiAutoCloseDelegate.isUseful(getApplicationContext())){
			mIsWifiCloseable=true;
			mWifiAutoCloseDelegate.initOnServiceStarted(getApplicationContext());
		}
		startLocation();
		return START_STICKY;
	}

	void startLocation() {
		// Each start command stops any running client first and then reuses the same client with a
		// fresh option set.
		stopLocation();
		if (mLocationClient == null) {
			mLocationClient = new AMapLocationClient(getApplicationContext());
		}
		mLocationOption = new AMapLocationClientOption();
		mLocationOption.setOnceLocation(false);
		mLocationOption.setLocationCacheEnable(false);
		// With once-location false and the cache disabled, this yields a new fix about every 30000
		// ms. needAddress makes province, city, district and street available for the bean.
		mLocationOption.setInterval(30000);
		mLocationOption.setNeedAddress(true);
		mLocationClient.setLocationOption(mLocationOption);
		mLocationClient.setLocationListener(locationListener);
		mLocationClient.startLocation();
	}

	@Override
	public void onDestroy() {
		unApplyNotiKeepMech();
		stopLocation();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(locationChangeBroadcastReceiver);
		super.onDestroy();
	}

	void stopLocation() {
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
		}
	}

	AMapLocationListener locationListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
			// The fix is broadcast first; the Wi-Fi delegate is notified afterwards.
			sendLocationBroadcast(aMapLocation);

			if(mIsWifiCloseable){
				// Error code 0 is treated as success, so any other code goes to onLocateFail along
				// with the Wi-Fi connection state.
				if (aMapLocation.getErrorCode() == 0) {
					mWifiAutoCloseDelegate.onLocateSuccess(
							getApplicationContext(),
							PowerManagerUtil.getInstance().isScreenOn(getApplicationContext()),
							NetUtil.getInstance().isMobileAvailable(getApplicationContext()));
				}else{
					mWifiAutoCloseDelegate.onLocateFail(
							getApplicationContext(),
							aMapLocation.getErrorCode(),
							PowerManagerUtil.getInstance().isScreenOn(getApplicationContext()),
							NetUtil.getInstance().isWifiConnected(getApplicationContext()));
				}
			}
		};

		private void sendLocationBroadcast(AMapLocation aMapLocation) {
			locationCount++;
			System.currentTimeMillis();
			if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
				// The numeric ad code is parsed and handed to initRegionId, whose current region
				// ids are then copied into the bean.
				int adCode = Integer.parseInt(aMapLocation.getAdCode());
				dataCache.initRegionId(adCode);
				bean.cityId = dataCache.currCityId;
				bean.countyId = dataCache.currDistrictId;
				bean.provinceId = dataCache.currProvinceId;
				bean.countryId = dataCache.currCountryId;
				bean.latitude = aMapLocation.getLatitude();
				bean.longitude = aMapLocation.getLongitude();
				// The parts are joined with no separators.
				bean.shortAddress = aMapLocation.getProvince()
						+ aMapLocation.getCity()
						+ aMapLocation.getDistrict()
						+ aMapLocation.getStreet();

				bean.address = Tools.detailAddress(aMapLocation.getAddress(), bean.shortAddress);
				bean.fullAddress = aMapLocation.getAddress();
				Intent intent = new Intent(RECEIVER_ACTION);
				// The bean travels as a Serializable extra, which the receiver reads back with
				// getSerializableExtra.
				intent.putExtra("bean", bean);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			} else {
				Tools.log("定位失败："+aMapLocation.getErrorCode() + ": "
						+ aMapLocation.getErrorInfo());
				// After a failure the client is started again.
				mLocationClient.startLocation();
			}
		};

	};

	private BroadcastReceiver locationChangeBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if (action.equals(RECEIVER_ACTION)) {
					if (mLocationClient != null) {
						// The client is restarted on every received fix.
						mLocationClient.startLocation();
					}
					LocationBean location = (LocationBean) intent
							.getSerializableExtra("bean");
					if (location != null) {

						Map<String, Object> params = new HashMap<String, Object>();
						// The whole bean is sent as JSON under the "location" key.
						params.put("location", GsonTools.toJson(location));

						netRequest
								.invoke("POST", "https://api.example/users/"
										+ perference.getUserBean().id
										+ "/position", params, false);

						// For example, with role 1 and wayOrderId 42, a second post carries
						// longitude, latitude and orderId 42. Any other role, or an id of 0, sends
						// only the position post.
						if (perference.getCurrentRole() == 1
								&& wayOrderId != 0) {
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("longitude", location.longitude);
							param.put("latitude", location.latitude);
							param.put("orderId", wayOrderId);
							netRequest.invoke("POST",
									"https://api.example/transPath", param, false);

						}

					}
				}
			} catch (Exception e) {
				// Any exception raised while building or sending the requests is printed and
				// swallowed, so the receiver keeps running.
				e.printStackTrace();
			}
		}
	};

	// 返回格式化的时间
	public String convertToTime(long time) {
		// The pattern renders epoch milliseconds as date and time with a 24-hour clock in the
		// default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		Date date = new Date(time);
		return df.format(date);
	}
}
