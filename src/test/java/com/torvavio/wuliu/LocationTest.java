/*
 * Drives the driver's background location through Robolectric. onWay posts a pickup for order 2 to
 * the backend and opens the driver's main screen. It then takes the started-service intent that
 * carries wayOrderId and builds both the waybill screen and LocationServices from it. Fixes reach
 * the service in one of two ways: as a LocalBroadcastManager broadcast, or by calling its private
 * AMap listener, which is read by reflection. position() reads the uploaded result back from the
 * backend user. The last test runs the older LocationService and its AlarmManager alarm.
 */
package com.torvavio.wuliu;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.torvavio.wuliu.bean.LocationBean;
import com.torvavio.wuliu.service.LocationService;
import com.torvavio.wuliu.services.LocationServices;
import com.torvavio.wuliu.ui.waybill.WaybillOperationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LocationTest extends AppCase {

    /**
     * Null until onWay runs in the current test. After that it holds the waybill screen for order
     * 2, so a test can later pause and resume that same screen and read its private fields.
     */
    private ActivityController<WaybillOperationActivity> waybill;

    @Test
    public void onWayDriverStartsLocationServiceWithOrderAndAMapClient() throws Exception {
        ServiceController<LocationServices> s = onWay();
        Notification n = Shadows.shadowOf(s.get()).getLastForegroundNotification();
        assertEquals("正在后台定位", Shadows.shadowOf(n).getContentText());
        // mLocationClient is private, so field() reads it by reflection. Renaming that field makes
        // this test fail with NoSuchFieldException.
        AMapLocationClient client = (AMapLocationClient) field(s.get(), "mLocationClient");
        waitFor(client::isStarted);
        s.destroy();
        // Once destroyed, the service must have left the foreground, so the shadow no longer
        // reports a foreground notification.
        assertNull(Shadows.shadowOf(s.get()).getLastForegroundNotification());
    }

    @Test
    public void locatedBroadcastInServiceShowsAsDriverPositionAndTrackPointOnWaybill() throws Exception {
        ServiceController<LocationServices> s = onWay();
        LocationBean bean = new LocationBean();
        // Only fullAddress and the coordinates are asserted on later. The remaining fields fill
        // the bean as a real fix would.
        bean.provinceId = 330000;
        bean.cityId = 330100;
        bean.countyId = 330106;
        bean.latitude = 30.2741;
        bean.longitude = 120.1551;
        bean.shortAddress = "浙江省杭州市西湖区";
        bean.address = "文三路1号";
        bean.fullAddress = "浙江省杭州市西湖区文三路1号";
        // The bean travels as the "bean" extra of RECEIVER_ACTION on the app-local broadcast bus,
        // not as a global broadcast.
        LocalBroadcastManager.getInstance(s.get()).sendBroadcast(new Intent(LocationServices.RECEIVER_ACTION).putExtra("bean", bean));
        // The main looper is advanced before destroying the service, so the broadcast is handled
        // while the service is still alive.
        pump(100);
        s.destroy();
        // The waybill screen's own client field may be filled only after setup, so the reference
        // is taken once it is non-null.
        waitFor(() -> field(waybill.get(), "mLocationClient") != null);
        AMapLocationClient client = (AMapLocationClient) field(waybill.get(), "mLocationClient");

        // 回到运单页: 重新载入运单与轨迹, 定位后标出司机最新的位置; 原来的定位客户端已释放
        waybill.pause().resume();
        WaybillOperationActivity w = waybill.get();
        // The first marker is taken as the driver's. Its snippet matching the bean's fullAddress
        // shows that the broadcast fix, not some other position, is drawn.
        located(() -> !markers(w).isEmpty() && markers(w).get(0).getSnippet().equals(bean.fullAddress));
        Marker driver = markers(w).get(0);
        assertEquals(new LatLng(30.2741, 120.1551), driver.getPosition());
        // The title is the plate followed by the time as MM-dd HH:mm. Both the current minute and
        // the one before are accepted because the minute can roll over between drawing and
        // checking: a marker made at xx:59:59.9 and checked a moment later differs by one minute.
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm");
        long now = System.currentTimeMillis();
        assertTrue(driver.getTitle().equals("司机位置(粤A12345)" + f.format(now))
                || driver.getTitle().equals("司机位置(粤A12345)" + f.format(now - 60000)));
        // 轨迹点画成折线, map2d 不给读折线, 读运单页画线用的点
        @SuppressWarnings("unchecked")
        List<LatLng> track = (List<LatLng>) field(w, "latLngs");
        // The track is read again after a further 500 ms. A count of exactly 1 means the fix was
        // added once, with no duplicate from a repeated load.
        pump(500);
        assertEquals(1, Collections.frequency(track, new LatLng(30.2741, 120.1551)));
        // The client captured before pause/resume has been released, so it must no longer be
        // started.
        assertFalse(client.isStarted());
    }

    /** 北京的定位: 完整地址里省、市不重复, 不以省市区街道开头; 位置只在应用内传给上传 */
    @Test
    public void fixWhoseAddressSkipsTheCityIsUploadedWithinTheApp() throws Exception {
        ServiceController<LocationServices> s = onWay();
        ((AMapLocationListener) field(s.get(), "locationListener")).onLocationChanged(beijing());
        waitFor(() -> "北京市海淀区中关村大街1号".equals(position()));
        // getBroadcastIntents records global sendBroadcast calls. No RECEIVER_ACTION intent may
        // appear among them, so the fix left the service only inside the app.
        for (Intent i : app().getBroadcastIntents()) assertFalse(LocationServices.RECEIVER_ACTION.equals(i.getAction()));
        s.destroy();
    }

    @Test
    public void oldLocationServiceUploadsBeijingFixAndCancelsItsAlarmWhenStopped() throws Exception {
        // The driver must be logged in through the main screen, so the upload has a user to store
        // the location on.
        mainScreen(DRIVER);
        ServiceController<LocationService> s = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        s.get().onLocationChanged(beijing());
        waitFor(() -> "北京市海淀区中关村大街1号".equals(position()));
        AlarmManager alarm = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // While the service runs it keeps at least one scheduled alarm, and destroying it must
        // cancel every one of them.
        assertFalse(Shadows.shadowOf(alarm).getScheduledAlarms().isEmpty());
        s.destroy();
        assertTrue(Shadows.shadowOf(alarm).getScheduledAlarms().isEmpty());
    }

    private static AMapLocation beijing() {
        AMapLocation fix = new AMapLocation("gps");
        fix.setAdCode("110108");
        fix.setProvince("北京市");
        fix.setCity("北京市");
        fix.setDistrict("海淀区");
        fix.setStreet("中关村大街");
        // The address names the city once. Joining province, city, district and street would give
        // 北京市北京市海淀区中关村大街 instead, so the upload must use the address as given.
        fix.setAddress("北京市海淀区中关村大街1号");
        fix.setLatitude(39.98);
        fix.setLongitude(116.31);
        return fix;
    }

    /** 后台记下的司机位置的完整地址 */
    private static String position() throws Exception {
        // The token goes in the query string. The method returns null while the backend user has
        // no location, so a caller's equals check stays false instead of throwing.
        JSONObject me = call("GET", "/users/" + user().getUserBean().id + "?token=" + user().getUserBean().token, null);
        return me.has("location") ? me.getJSONObject("location").optString("fullAddress") : null;
    }

    /** 司机提货 (经后台接口) 后回到主页: 主页以在途运单启动定位服务, 按其启动意图运行服务; 运单页开着 */
    private ServiceController<LocationServices> onWay() throws Exception {
        call("POST", "/orders/2/pick", "token=" + tokenOf(DRIVER));
        mainScreen(DRIVER);
        Intent started;
        // The main screen may start other services first. Each pass consumes one intent with
        // getNextStartedService, and the loop stops at the first intent carrying wayOrderId.
        do {
            waitFor(() -> app().peekNextStartedService() != null);
            started = app().getNextStartedService();
        } while (!started.hasExtra("wayOrderId"));
        assertEquals(LocationServices.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("wayOrderId", 0));
        // The waybill screen is opened on order 2, the order the pickup above put on the way.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WaybillOperationActivity.class).putExtra("id", 2);
        waybill = Robolectric.buildActivity(WaybillOperationActivity.class, i).setup();
        // The service is built from the exact intent the main screen started, so its extras reach
        // onStartCommand as in the app.
        return Robolectric.buildService(LocationServices.class, started).create().startCommand(0, 1);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class. A field inherited from a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
