/*
 * Runs the launch screen: it starts the startup data loads, then routes the user once region data
 * is ready. initView requests the hotline number and starts a location lookup for logged-in users.
 * It also loads region data and, for guests, refreshes the car length and type lists when their
 * cache is due. initRegion posts message 0 to the handler, either 500 ms later when provinces are
 * already cached or after parsing the bundled region file. The handler then opens the guide, main
 * or guest screen and finishes, while onResult stores network replies in the shared
 * DataCacheManager and preferences.
 */
package com.torvavio.wuliu.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.LocationBean;
import com.torvavio.wuliu.bean.RegionFilterBean;
import com.torvavio.wuliu.bean.SimpleInfoBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.pop.PopupCallPhone;
import com.torvavio.wuliu.tools.DataCacheManager;
import com.torvavio.wuliu.tools.LocUtils;
import com.torvavio.wuliu.tools.Tools;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.thread.ThreadWorker;
import net.duohuo.dhroid.util.GsonTools;
import net.duohuo.dhroid.util.MsgShowTools;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {

	private DataCacheManager dataCache;
	@Inject
	private UserPerference userPerference;

	private LocUtils locUtils;

	private Handler handler = new Handler(new Handler.Callback() {
		private final WeakReference<WelcomeActivity> mActivity;

		{
			mActivity = new WeakReference<WelcomeActivity>(
					WelcomeActivity.this);
		}

		// The lead-page flag takes priority over login state: guide first, then main for logged-in
		// users, otherwise guest. finish runs even when the weak reference has been cleared.
		public boolean handleMessage(Message msg) {
			WelcomeActivity welcome = mActivity.get();
			if (welcome != null) {
				if (userPerference.isShowLeadPage) {
					Tools.startActivity(welcome, GuideActivity.class);
				} else {
					if (userPerference.isLogin()) {
						Tools.startActivity(welcome, MainActivity.class);
					} else {
						Tools.startActivity(welcome, GuestActivity.class);
					}
				}
			}
			finish();
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		initView();
		// Turns on Umeng's encrypted log transport for this session.
		MobclickAgent.enableEncrypt(true);
	}

	private void initView() {
		hideTitleBar();
		getHotLine();
		locateUser();
		initRegion();
		// Car lists are refreshed only for users who are not logged in.
		if (!userPerference.isLogin()) {
			initCarInfo(SimpleInfoBean.TYPE_CAR_TYPE);
			initCarInfo(SimpleInfoBean.TYPE_CAR_LENGTH);
		}
	}

	private void getHotLine() {
		getDatas("http://api.example/system/getBasePhoneNumber", false);
	}

	private void locateUser() {
		// Location is looked up only for logged-in users, and the LocUtils object is created on a
		// worker thread.
		if(perference.isLogin()){
			ThreadWorker.execute(new Runnable() {
				
				@Override
				public void run() {
					locUtils = new LocUtils(WelcomeActivity.this);
					locUtils.getLoc(WelcomeActivity.this, new LocUtils.LocCallBack() {
						@Override
						public void onLocationChanged(AMapLocation amapLocation) {
							// The area code from the fix is parsed as an int and mapped through
							// the region cache to country, province, city and district ids, which
							// the saved bean copies.
							int adCode = Integer.parseInt(amapLocation.getAdCode());
							dataCache.initRegionId(adCode);
							LocationBean bean = new LocationBean();
							bean.cityId = dataCache.currCityId;
							bean.countyId = dataCache.currDistrictId;
							bean.provinceId = dataCache.currProvinceId;
							bean.countryId = dataCache.currCountryId;
							bean.latitude = amapLocation.getLatitude();
							bean.longitude = amapLocation.getLongitude();
							// Concatenates province, city, district and street, so "A"+"B"+"C"+"D"
							// gives "ABCD"; this also serves as the prefix passed for stripping
							// below.
							bean.shortAddress = amapLocation.getProvince()+amapLocation.getCity()+amapLocation.getDistrict()+amapLocation.getStreet();
							// Keeps the part of the full address after
							// province+city+district+street, e.g. a 20-char full address with a
							// 12-char prefix leaves 8 chars. A full address without that prefix is
							// kept whole.
							bean.address = Tools.detailAddress(amapLocation.getAddress(), bean.shortAddress);
							bean.fullAddress =amapLocation.getAddress();
							DhDB db = Ioc.get(DhDB.class);
							db.replace(bean);
						}
					});
				}
			});
		}
	}

	private void initRegion() {
		dataCache = DataCacheManager.getInstance();
		// Already-loaded provinces skip the file parse, but the 500 ms delay still keeps the
		// welcome layout on screen before routing.
		if (dataCache.provinces != null && dataCache.provinces.size() > 0) {
			ThreadWorker.execute(new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			}, 500);
		} else {
			ThreadWorker.execute(new Runnable() {
				@Override
				public void run() {
					InputStream is = getResources().openRawResource(R.raw.newregion);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						int i = -1;
						// Copies the raw resource one byte at a time; toString then decodes the
						// bytes with the platform default charset.
						while ((i = is.read()) != -1) {
							baos.write(i);
						}
						String region = baos.toString();
						dataCache.provinces = GsonTools.fromJson(region,
								new TypeToken<ArrayList<RegionFilterBean>>() {
								}.getType());
						// cacheCity starts as a fresh empty list whenever provinces are reloaded
						// from the file.
						dataCache.cacheCity = new ArrayList<>();
					} catch (IOException e) {
						MsgShowTools.eAndReport(e);
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						try {
							baos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Sent from finally, so routing still happens when reading the file fails
						// and the error is reported.
						handler.sendEmptyMessage(0);
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the pending routing message so a delayed message cannot start another screen
		// after this one is destroyed; the second call also drops any other queued callbacks.
		handler.removeMessages(0);
		handler.removeCallbacksAndMessages(null);
	}

	private void initCarInfo(int type) {
		// type: 1:车长，2：车型
		boolean isLength = type == SimpleInfoBean.TYPE_CAR_LENGTH;
		// Requested only when isCacheNeedUpdate reports the stored list as due; any type other
		// than TYPE_CAR_LENGTH fetches car types.
		if (perference.isCacheNeedUpdate(isLength)) {
			getDatas(isLength ? "http://api.example/systems/carLengths" : "http://api.example/systems/carTypes",
					false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// JPush and Umeng are both resumed here and paused in onPause, in step with the activity.
		JPushInterface.onResume(this);
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResult(String url, Response response) throws Exception {
		if (url.equals("http://api.example/systems/carLengths")) {
			List<SimpleInfoBean> carInfo = response.getListFrom(
					SimpleInfoBean.class, "data");
			if (carInfo != null && carInfo.size() > 0) {
				dataCache.setCarLengthList(carInfo);
				perference.updateCacheTime(true);
			}
		} else if (url.equals("http://api.example/systems/carTypes")) {
			List<SimpleInfoBean> carInfo = response.getListFrom(
					SimpleInfoBean.class, "data");
			if (carInfo != null && carInfo.size() > 0) {
				dataCache.setCarTypeList(carInfo);
				perference.updateCacheTime(false);
			}
		} else if (url.equals("http://api.example/system/getBasePhoneNumber")) {
			JSONObject json = new JSONObject(response.getData());
			String phoneNumber = json.optString("phoneNumber");
			// An empty phoneNumber keeps whatever hotline PopupCallPhone already holds.
			if(isNotEmpty(phoneNumber)){
				PopupCallPhone.MengDianTongHotLine = phoneNumber;
			}
		}
	}
}
