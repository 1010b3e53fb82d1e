package com.torvavio.wuliu;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.WelcomeActivity;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.ui.postgoods.OrderBill;
import com.torvavio.wuliu.ui.waybill.SeparatebillActivity;
import com.torvavio.wuliu.ui.waybill.UpLoadPicActivity;
import com.torvavio.wuliu.ui.waybill.UpLoadReceiptActivity;
import com.torvavio.wuliu.ui.waybill.WaybillOperationActivity;
import com.torvavio.wuliu.widget.photoview.ImagePagerActivity;

import net.duohuo.dhroid.wiget.VListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stub.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WaybillTest extends AppCase {

    /** 定位 SDK 在同一 JVM 里留着前面测试的时钟; 定位前让时钟走过它 (起码一天), 新的定位才被接受 */
    private static long clock = 86400000;
    private ActivityController<MainActivity> home;

    @Test
    public void companyDispatchesPostedOrderToSeededDriverAndCar() throws Exception {
        home(COMPANY);
        WaybillOperationActivity w = open("电子元件").get();
        assertEquals(View.VISIBLE, w.findViewById(R.id.distribution).getVisibility());

        tap(w, R.id.myDriver);
        VListActivity drivers = next(VListActivity.class);
        waitFor(() -> rows(drivers) > 0);
        assertEquals("张建国", text(row(drivers, 0), R.id.userName));
        pick(w, drivers, 0);
        tap(w, R.id.myCar);
        VListActivity cars = next(VListActivity.class);
        waitFor(() -> rows(cars) > 0);
        assertEquals("司机的车辆", text(row(cars, 0), R.id.title));
        assertEquals("粤A12345", text(row(cars, 0), R.id.carNumber));
        pick(w, cars, 0);
        tap(w, R.id.limitTime);
        input("24");
        tap(w, R.id.distribute);

        waitFor(() -> "派单成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> w.findViewById(R.id.getGoods).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, w.findViewById(R.id.distribution).getVisibility());
        waitFor(() -> tracks(w).size() == 3);
        assertTrue(tracks(w).get(0).startsWith("已派单"));
    }

    @Test
    public void driverPicksUpWithPhotoDeliversAndUploadsReceipt() throws Exception {
        home(DRIVER);
        ActivityController<WaybillOperationActivity> c = open("服装");
        WaybillOperationActivity w = c.get();
        located(() -> !markers(w).isEmpty());
        assertTrue(markers(w).get(0).getTitle().startsWith("司机位置(粤A12345)"));

        tap(w, R.id.getGoods);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        UpLoadPicActivity pick = next(UpLoadPicActivity.class);
        photo(pick, ((View) pick.findViewById(R.id.imageLayout)).findViewById(R.id.image1));
        type(pick, R.id.reMark, "货物完好");
        pick.findViewById(R.id.commit).performClick();
        located(() -> "提货成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pick.isFinishing());
        c.pause().resume();
        waitFor(() -> w.findViewById(R.id.confirmation).getVisibility() == View.VISIBLE);
        waitFor(() -> tracks(w).size() == 4 && tracks(w).get(0).startsWith("已提货"));
        trackView(w, 0).findViewById(R.id.image1).performClick();
        next(ImagePagerActivity.class);

        String code = Backend.sms("13900000002");
        tap(w, R.id.confirmation);
        input(code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        waitFor(() -> "收货验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        tap(w, R.id.confirmation);
        input(code);
        waitFor(() -> "送达完成".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> w.findViewById(R.id.upLoadReceipt).getVisibility() == View.VISIBLE);
        waitFor(() -> tracks(w).get(0).startsWith("已送达"));

        tap(w, R.id.upLoadReceipt);
        UpLoadReceiptActivity receipt = next(UpLoadReceiptActivity.class);
        type(receipt, R.id.weight, "12");
        photo(receipt, receipt.findViewById(R.id.getReceipt));
        receipt.findViewById(R.id.commit).performClick();
        waitFor(() -> "上传回单成功".equals(ShadowToast.getTextOfLatestToast()));
        c.pause().resume();
        waitFor(() -> tracks(w).get(0).startsWith("已传回单"));
        assertEquals(View.GONE, w.findViewById(R.id.upLoadReceipt).getVisibility());
    }

    @Test
    public void shipperAuthorizesDriverCallsContactsAndSeesBill() throws Exception {
        home(SHIPPER);
        WaybillOperationActivity w = open("服装").get();
        waitFor(() -> w.findViewById(R.id.authority).getVisibility() == View.VISIBLE);
        tap(w, R.id.authority);
        Intent sms = Shadows.shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").contains("张建国+440106198001011230"));
        assertTrue(sms.getStringExtra("sms_body").contains("粤A12345"));
        tap(w, R.id.callPhone);
        assertEquals("收货人(13900000002)", text(popup(), R.id.consignorPhone));
        assertEquals("提货联系人(13900000001)", text(popup(), R.id.consignorContactPhone));
        assertEquals("客服热线(400-600-5656)", text(popup(), R.id.mendDT));

        WaybillOperationActivity done = open("日用品").get();
        waitFor(() -> done.findViewById(R.id.track).getVisibility() == View.VISIBLE);
        tap(done, R.id.track);
        View bill = next(OrderBill.class).getWindow().getDecorView();
        assertEquals("20.0 吨", text(bill, R.id.realWeight));
        assertEquals("￥ 5200.0", text(bill, R.id.totalPrice));
    }

    @Test
    public void splitWeightsMustAddUpToTheOrder() throws Exception {
        home(COMPANY);
        WaybillOperationActivity w = open("电子元件").get();
        tap(w, R.id.separate_bill);
        SeparatebillActivity split = next(SeparatebillActivity.class);
        LinearLayout boxes = split.findViewById(R.id.list_lin);
        ((TextView) boxes.getChildAt(0)).setText("10");
        ((TextView) boxes.getChildAt(1)).setText("15");
        split.findViewById(R.id.commit).performClick();
        waitFor(() -> "拆分数量之和须等于运单总量30.0".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) boxes.getChildAt(1)).setText("20");
        split.findViewById(R.id.commit).performClick();
        waitFor(() -> "拆单成功".equals(ShadowToast.getTextOfLatestToast()));

        home.pause().resume();
        waitFor(() -> goods().size() == 4);
        assertTrue(goods().containsAll(Arrays.asList("电子元件(10.0吨)", "电子元件(20.0吨)")));
    }

    @Test
    public void wrongDeliveryCodeIsRefusedThenExceptionAndUndoPickUp() throws Exception {
        home(COMPANY);
        ActivityController<WaybillOperationActivity> c = open("服装");
        WaybillOperationActivity w = c.get();
        tap(w, R.id.getGoods);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        next(UpLoadPicActivity.class).findViewById(R.id.rightTxt).performClick();
        waitFor(() -> "提货成功".equals(ShadowToast.getTextOfLatestToast()));
        c.pause().resume();
        waitFor(() -> w.findViewById(R.id.confirmation).getVisibility() == View.VISIBLE);

        String code = Backend.sms("13900000002");
        tap(w, R.id.confirmation);
        input(code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        waitFor(() -> "收货验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        tap(w, R.id.rightTxt);
        UpLoadPicActivity exception = next(UpLoadPicActivity.class);
        type(exception, R.id.reMark, "包装破损");
        exception.findViewById(R.id.commit).performClick();
        waitFor(() -> "上报异常成功".equals(ShadowToast.getTextOfLatestToast()));
        c.pause().resume();
        waitFor(() -> tracks(w).size() == 5 && tracks(w).get(0).startsWith("上报异常"));
        assertEquals(View.VISIBLE, w.findViewById(R.id.confirmation).getVisibility());

        tap(w, R.id.cancle);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitFor(() -> "取消提货成功!".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> w.findViewById(R.id.getGoods).getVisibility() == View.VISIBLE);
        waitFor(() -> tracks(w).get(0).startsWith("取消提货"));
    }

    /** 登录后像手机一样从启动页进到首页, 等运单列表载入 */
    private void home(String phone) throws Exception {
        login(phone);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        user().isShowLeadPage = false;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        home = Robolectric.buildActivity(MainActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        waitFor(() -> goods().size() > 0);
    }

    /** 首页运单列表的货物栏 */
    private List<String> goods() {
        ListView lv = ((VListView) home.get().findViewById(R.id.listView)).getListView();
        List<String> l = new ArrayList<>();
        for (int k = 0; lv.getAdapter() != null && k < lv.getAdapter().getCount() - lv.getFooterViewsCount(); k++) {
            l.add(text(lv.getAdapter().getView(k, null, lv), R.id.goodsName));
        }
        return l;
    }

    /** 在首页运单列表里点开该货物的运单 */
    private ActivityController<WaybillOperationActivity> open(String goods) throws Exception {
        ListView lv = ((VListView) home.get().findViewById(R.id.listView)).getListView();
        int k = 0;
        while (!((OrderBean) lv.getAdapter().getItem(k)).goodsName.equals(goods)) k++;
        lv.performItemClick(null, k, k);
        ActivityController<WaybillOperationActivity> c = Robolectric.buildActivity(WaybillOperationActivity.class,
                Shadows.shadowOf(home.get()).getNextStartedActivity()).setup();
        waitFor(() -> tracks(c.get()).size() > 0);
        return c;
    }

    private static List<Marker> markers(Activity w) {
        return ((MapView) w.findViewById(R.id.map)).getMap().getMapScreenMarkers();
    }

    /** 点击前等过防连点的 400 ms (按真实时间算) */
    private static void tap(Activity a, int id) throws Exception {
        long t = System.currentTimeMillis() + 450;
        while (System.currentTimeMillis() < t) pump(10);
        a.findViewById(id).performClick();
    }

    private static void input(String s) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edt_input)).setText(s);
        d.findViewById(R.id.btn_ok).performClick();
    }

    private static View popup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static int rows(VListActivity a) {
        ListView lv = ((VListView) a.findViewById(R.id.listView)).getListView();
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    private static View row(VListActivity a, int k) {
        ListView lv = ((VListView) a.findViewById(R.id.listView)).getListView();
        return lv.getAdapter().getView(k, null, lv);
    }

    /** 在列表里点第 k 项, 选中的结果交回 to */
    private static void pick(Activity to, VListActivity l, int k) {
        ((VListView) l.findViewById(R.id.listView)).getListView().performItemClick(row(l, k), k, k);
        ShadowActivity s = Shadows.shadowOf(l);
        Shadows.shadowOf(to).receiveResult(l.getIntent(), s.getResultCode(), s.getResultIntent());
    }

    private static View trackView(Activity w, int k) {
        ListView lv = w.findViewById(R.id.listView);
        return lv.getAdapter().getView(lv.getHeaderViewsCount() + k, null, lv);
    }

    /** 运单页的跟踪记录标题, 新的在前 */
    private static List<String> tracks(Activity w) {
        ListView lv = w.findViewById(R.id.listView);
        List<String> l = new ArrayList<>();
        for (int k = 0; lv.getAdapter() != null && k < lv.getAdapter().getCount() - lv.getHeaderViewsCount(); k++) {
            l.add(text(trackView(w, k), R.id.title));
        }
        return l;
    }

    /** 点照片位, 在弹出的选择里拍照, 相机交回一张图 */
    private static void photo(Activity a, View slot) {
        slot.performClick();
        popup().findViewById(R.id.camera).performClick();
        Intent camera = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Shadows.shadowOf(a).receiveResult(camera, Activity.RESULT_OK, data);
    }

    /** 手机每秒报一次 GPS 位置, 直到 done */
    private static void located(Callable<Boolean> done) throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        long end = System.currentTimeMillis() + 15000;
        if (SystemClock.elapsedRealtime() < clock) ShadowSystemClock.advanceBy(Duration.ofMillis(clock - SystemClock.elapsedRealtime()));
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(30.5928);
            l.setLongitude(114.3055);
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            Shadows.shadowOf(lm).simulateLocation(l);
            pump(1000);
        }
        clock = SystemClock.elapsedRealtime() + 60000;
    }
}
