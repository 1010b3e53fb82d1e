/*
 * Runs in the foreground and reports the device position to the backend. onCreate starts the
 * foreground notification, builds an AMap location client and a repeating alarm, and registers a
 * receiver for that alarm. Each alarm starts the client, and each result it delivers passes
 * through the handler to reportLocation. reportLocation posts the user position and, for a driver
 * on a waybill, a path point for that order; with no waybill it stops the client until the next
 * alarm. onStartCommand sets wayOrderId, so the branch taken depends on the last start intent.
 */
package com.torvavio.wuliu.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.torvavio.wuliu.R;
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

public class LocationService extends BaseService implements AMapLocationListener {

    /**
     * 位置变化广播
     */
    public static final String LOCATION_ACTION = "com.torvavio.wuliu.service.LocationService";
    /**
     * 定位开始
     */
    public static final int MSG_LOCATION_START = 0;
    /**
     * 定位完成
     */
    public static final int MSG_LOCATION_FINISH = 1;
    /**
     * 定位停止
     */
    public static final int MSG_LOCATION_STOP = 2;
    /**
     * 位置推送间隔
     */
    public static final long PUSH_DELAY = 30 * 1000L;

    private Context context;
    private DhDB db = Ioc.get(DhDB.class);

    /**
     * reportLocation sends its requests through this instance, not through the inherited
     * netRequest.
     */
    private NetRequest netRequest = new NetRequest();

    private String bean;
    //运单Id
    private int wayOrderId;
    private UserPerference perference;
    private DataCacheManager dataCache;
    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
    private PendingIntent alarmPi = null;
    private android.app.AlarmManager alarm = null;
    private Intent alarmIntent = null;
    private Intent mIntent;
    // 屏幕唤醒锁
    PowerManager.WakeLock wakeLock;

    /**
     * Receives results posted by onLocationChanged and acts only on MSG_LOCATION_FINISH. A result
     * is reported only when its error code is 0; any other code is logged. Other message codes,
     * such as the delayed MSG_LOCATION_START from the alarm receiver, reach the default branch and
     * are ignored.
     */
    private Handler mHandler = new Handler() {

        public void dispatchMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_LOCATION_FINISH:

                    AMapLocation loc = (AMapLocation) msg.obj;
                    if (loc.getErrorCode() == 0) {
                        reportLocation(loc);
                    } else {
                        String errText = "定位失败" + loc.getErrorCode() + ": "
                                + loc.getErrorInfo();
                        Tools.log(errText);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Handles the repeating "LOCATION" broadcast from the alarm by starting the client again,
     * which restarts it after reportLocation has stopped it.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("LOCATION")) {
                if (mLocationClient != null) {
                    mLocationClient.startLocation();
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    mHandler.sendEmptyMessageDelayed(MSG_LOCATION_START, PUSH_DELAY);
                }
            }
        }
    };

    /**
     * 位置反馈到后台
     */
    private void reportLocation(AMapLocation amapLocation) {
        // The area code must be a decimal string. After initRegionId, the province, city, district
        // and country ids are read from dataCache just below.
        int adCode = Integer.parseInt(amapLocation.getAdCode());
        dataCache.initRegionId(adCode);
        //组装应该传给后台的新的bean
        LocationBean bean = new LocationBean();
        bean.cityId = dataCache.currCityId;
        bean.countyId = dataCache.currDistrictId;
        bean.provinceId = dataCache.currProvinceId;
        bean.countryId = dataCache.currCountryId;
        bean.latitude = amapLocation.getLatitude();
        bean.longitude = amapLocation.getLongitude();
        // shortAddress joins province, city, district and street with no separator.
        bean.shortAddress = amapLocation.getProvince() + amapLocation.getCity() + amapLocation.getDistrict() + amapLocation.getStreet();
        bean.address = Tools.detailAddress(amapLocation.getAddress(), bean.shortAddress);
        bean.fullAddress = amapLocation.getAddress();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("location", GsonTools.toJson(bean));
        netRequest.invoke("POST", "https://api.logistics.example/users/" + perference.getUserBean().id + "/position", params, false);
        // Path points go out only for role 1 with a waybill. With no waybill the client is stopped
        // whatever the role, and a user of another role with a waybill sends only the position.
        if (perference.getCurrentRole() == 1 && wayOrderId != 0) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("longitude", bean.longitude);
            param.put("latitude", bean.latitude);
            param.put("orderId", wayOrderId);
            netRequest.invoke("POST", "https://api.logistics.example/transPath", param, false);
        } else if (wayOrderId == 0) {
            mLocationClient.stopLocation();
        }

        // 位置反馈
        String s = "定位成功:(" + amapLocation.getLatitude() + ","
                + amapLocation.getAccuracy()
                + "米\n地  区    :" + amapLocation.getProvince()
                + amapLocation.getCity()
                + Integer.parseInt(amapLocation.getAdCode()) + "\n定位方式:"
                + amapLocation.getProvider() + "\n定位时间:"
                + convertToTime(amapLocation.getTime());
    }

    public LocationService() {
        super("locationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * Order of steps: the foreground notification goes up first, then the client and alarm are
     * built, then the receiver is registered. The first alarm is 30 s away, so it fires after
     * registration.
     */
    public void onCreate() {
        super.onCreate();
        context = this.getBaseContext();
        perference = Ioc.get(UserPerference.class);
        dataCache = DataCacheManager.getInstance();
        // 开启后台服务
        startForeground();
        // 开启定位服务
        initGPS();
        // 注册广播接收器
        registerReceiver();
    }

    /**
     * 初始化定位服务
     */
    private void initGPS() {
        mLocationClient = new AMapLocationClient(this);
        mLocationOption = new AMapLocationClientOption();
        mLocationOption
                .setLocationMode(com.amap.api.location.AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // While started, the client delivers a result every 30 s in addition to the restarts from
        // the alarm.
        mLocationOption.setInterval(PUSH_DELAY);
        mLocationClient.setLocationListener(this);
        mLocationClient.setLocationOption(mLocationOption);
        // 设置定时广播定时器
        alarmIntent = new Intent();
        alarmIntent.setAction("LOCATION");
        IntentFilter intentFilter = new IntentFilter();
        alarmPi = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        alarm = (android.app.AlarmManager) this
                .getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            // The alarm first fires 30 000 ms from now on the elapsed-time clock and then every 60
            // 000 ms, and the WAKEUP type wakes the device. From KitKat on, repeating alarms are
            // inexact.
            alarm.setRepeating(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime()
                            + 30 * 1000L, 1 * 60 * 1000, alarmPi);
        }
    }

    /**
     * 注册广播接收器
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOCATION");
        registerReceiver(alarmReceiver, intentFilter);
    }

    public void onDestroy() {
        super.onDestroy();
        // Teardown removes the notification, stops and destroys the client, cancels the alarm, and
        // drops pending handler messages, including delayed MSG_LOCATION_START ones.
        stopForeground(true);

        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }

        if (wakeLock != null)
            wakeLock.release();

        if (alarm != null)
            alarm.cancel(alarmPi);

        mHandler.removeCallbacksAndMessages(null);
        sendBroadcast();
    }

    private void sendBroadcast() {
    }

    /**
     * Does not call super, so the intent never reaches onHandleIntent; the method only reads
     * wayOrderId. START_STICKY lets the system restart the service after it is killed, and a
     * restart may pass a null intent. In that case the exception is caught and wayOrderId keeps
     * its current value, which is 0 in a fresh instance.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            wayOrderId = intent.getIntExtra("wayOrderId", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Hands the result to the handler instead of processing it here.
        if (amapLocation != null) {
            android.os.Message msg = mHandler.obtainMessage();
            msg.obj = amapLocation;
            msg.what = LocationService.MSG_LOCATION_FINISH;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 时间戳转换成字符窜
     */
    public String convertToTime(long time) {
        // Formats milliseconds since the epoch as year-month-day and 24-hour hour:minute:second,
        // in the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA); // 这个是你要转成后的时间的格式
        java.util.Date date = new Date(time); // 时间戳为毫秒
        return df.format(date);
    }

    private void startForeground() {
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("物流助手")
                .setContentText("GPS定位服务")
                .setSmallIcon(R.drawable.launcher)
                .setAutoCancel(false).build();

        // The notification id passed here must not be 0.
        startForeground(1, notification);
    }
}
