/*
 * Gets one high-accuracy location with address from the AMap client. The constructor configures
 * the client and registers this object as its listener, and getLoc stores the callback and starts
 * locating. onLocationChanged skips results without an adcode. On the first usable result it stops
 * locating, calls the callback once and destroys the client, so each instance serves a single
 * getLoc.
 */
package com.torvavio.wuliu.tools;

import android.content.Context;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 单次定位: 拿到第一个带地址的定位结果后回调并停止定位
 */
public class LocUtils implements AMapLocationListener {

    private AMapLocationClient locationClient;
    private LocCallBack callBack;

    public interface LocCallBack {
        void onLocationChanged(AMapLocation amapLocation);
    }

    /**
     * 可在工作线程中创建, 定位结果回到主线程
     */
    public LocUtils(Context context) {
        locationClient = new AMapLocationClient(Looper.getMainLooper(), context.getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // The address is requested because onLocationChanged keeps waiting until a result carries
        // an adcode.
        option.setNeedAddress(true);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(this);
    }

    public void getLoc(Context context, LocCallBack callBack) {
        this.callBack = callBack;
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // 定位失败或没有地址(行政区划码)时继续定位, 回调要用adcode确定地区
        if (amapLocation == null || amapLocation.getErrorCode() != 0 || Tools.isEmpty(amapLocation.getAdCode())) {
            return;
        }
        // Stopping first keeps further results from arriving while the caller handles this one.
        // The client is destroyed afterwards, so a second getLoc on this instance would use a
        // destroyed client.
        locationClient.stopLocation();
        callBack.onLocationChanged(amapLocation);
        locationClient.onDestroy();
    }
}
