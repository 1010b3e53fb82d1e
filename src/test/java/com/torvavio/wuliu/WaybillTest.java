/*
 * Robolectric tests of the waybill flow on WaybillOperationActivity for the company, driver and
 * shipper roles: dispatch, pick-up with photos, delivery code, receipt upload, the authorisation
 * SMS, the split and the exception report. Each test starts the main screen into home. open finds
 * an order in that list by goods name and waits for its track list. Later steps reload with
 * pause().resume() and read tracks, newest first. Toasts, view visibility and the track count
 * confirm each state change, and some checks query the backend directly through call and
 * Backend.sms.
 */
package com.torvavio.wuliu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.ui.postgoods.OrderBill;
import com.torvavio.wuliu.ui.waybill.SeparatebillActivity;
import com.torvavio.wuliu.ui.waybill.UpLoadPicActivity;
import com.torvavio.wuliu.ui.waybill.UpLoadReceiptActivity;
import com.torvavio.wuliu.ui.waybill.WaybillOperationActivity;
import com.torvavio.wuliu.widget.photoview.ImagePagerActivity;

import net.duohuo.dhroid.wiget.VListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import stub.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class WaybillTest extends AppCase {

    /**
     * Set at the top of each test. goods and open read the main list from it, so it must be
     * assigned before they run.
     */
    private ActivityController<MainActivity> home;

    @Test
    public void companyDispatchesPostedOrderToSeededDriverAndCar() throws Exception {
        home = mainScreen(COMPANY);
        WaybillOperationActivity w = open("电子元件").get();
        // A posted, undispatched order shows the dispatch panel to the company.
        assertEquals(View.VISIBLE, w.findViewById(R.id.distribution).getVisibility());

        press(w.findViewById(R.id.myDriver));
        VListActivity drivers = next(VListActivity.class);
        assertEquals("张建国", text(row(drivers, 0), R.id.userName));
        pick(w, drivers, 0);
        press(w.findViewById(R.id.myCar));
        VListActivity cars = next(VListActivity.class);
        assertEquals("司机的车辆", text(row(cars, 0), R.id.title));
        assertEquals("粤A12345", text(row(cars, 0), R.id.carNumber));
        pick(w, cars, 0);
        input(w, R.id.limitTime, "24");
        press(w.findViewById(R.id.distribute));

        // After dispatch the pick-up button replaces the dispatch panel, and a third track,
        // dispatched, comes first.
        waitToast("派单成功");
        waitFor(() -> w.findViewById(R.id.getGoods).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, w.findViewById(R.id.distribution).getVisibility());
        waitFor(() -> tracks(w).size() == 3);
        assertTrue(tracks(w).get(0).startsWith("已派单"));
    }

    @Test
    public void driverPicksUpWithPhotoDeliversAndUploadsReceipt() throws Exception {
        home = mainScreen(DRIVER);
        ActivityController<WaybillOperationActivity> c = open("服装");
        WaybillOperationActivity w = c.get();
        // Waits until the map has a marker. The first marker is titled with the driver's position
        // and plate.
        located(() -> !markers(w).isEmpty());
        assertTrue(markers(w).get(0).getTitle().startsWith("司机位置(粤A12345)"));

        press(w.findViewById(R.id.getGoods));
        // Confirm the pick-up dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        UpLoadPicActivity pick = next(UpLoadPicActivity.class);
        photo(pick, ((View) pick.findViewById(R.id.imageLayout)).findViewById(R.id.image1));
        type(pick, R.id.reMark, "货物完好");
        pick.findViewById(R.id.commit).performClick();
        located(() -> "提货成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful upload closes the photo screen.
        assertTrue(pick.isFinishing());
        // Resume reloads the order, so the delivery code field and a fourth track, picked up,
        // appear.
        c.pause().resume();
        waitFor(() -> w.findViewById(R.id.confirmation).getVisibility() == View.VISIBLE);
        waitFor(() -> tracks(w).size() == 4 && tracks(w).get(0).startsWith("已提货"));
        // Tapping a photo in the newest track opens the image pager.
        trackView(w, 0).findViewById(R.id.image1).performClick();
        next(ImagePagerActivity.class);

        String code = Backend.sms("13900000002");
        // The wrong code keeps the first five characters and flips the sixth between 0 and 1, so
        // it always differs from the real one: 582930 becomes 582931, and 582931 becomes 582930.
        input(w, R.id.confirmation, code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        waitToast("收货验证码错误");
        input(w, R.id.confirmation, code);
        waitToast("送达完成");
        waitFor(() -> w.findViewById(R.id.upLoadReceipt).getVisibility() == View.VISIBLE);
        waitFor(() -> tracks(w).get(0).startsWith("已送达"));

        press(w.findViewById(R.id.upLoadReceipt));
        UpLoadReceiptActivity receipt = next(UpLoadReceiptActivity.class);
        View slots = receipt.findViewById(R.id.imageLayout);
        photo(receipt, slots.findViewById(R.id.image1));
        receipt.findViewById(R.id.getReceipt).performClick(); // 回单: 另一张照片
        popup().findViewById(R.id.camera).performClick();
        // Hands back a camera result with an 80x60 bitmap in the data extra, used as the receipt
        // photo.
        Shadows.shadowOf(receipt).receiveResult(Shadows.shadowOf(receipt).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
        type(receipt, R.id.weight, ".");
        // A lone dot as the weight is refused with the check-quantity message.
        receipt.findViewById(R.id.commit).performClick();
        waitToast("请核对货物实际数量!");
        photo(receipt, slots.findViewById(R.id.image2));
        type(receipt, R.id.weight, "12");
        type(receipt, R.id.reMark, "外箱压痕");
        receipt.findViewById(R.id.commit).performClick();
        waitToast("上传回单成功");
        // 两次上传的现场照片都随回单提交, 回单照片是它自己的那张
        JSONObject sent = call("GET", "/orders/2/tracks?token=" + tokenOf(DRIVER), null).getJSONArray("list").getJSONObject(0);
        assertEquals(2, sent.getJSONArray("remarkImages").length());
        // Comparing stored bytes rather than URLs shows the receipt image is not a copy of the
        // first scene photo.
        assertNotEquals(picture(sent.getJSONArray("receiptImages").getJSONObject(0)),
                picture(sent.getJSONArray("remarkImages").getJSONObject(0)));
        c.pause().resume();
        waitFor(() -> tracks(w).get(0).startsWith("已传回单"));
        // Once the receipt is in, its upload button is hidden.
        assertEquals(View.GONE, w.findViewById(R.id.upLoadReceipt).getVisibility());
    }

    @Test
    public void shipperAuthorizesDriverCallsContactsAndSeesBill() throws Exception {
        home = mainScreen(SHIPPER);
        WaybillOperationActivity w = open("服装").get();
        // The authorise button appears only after the order has loaded.
        waitFor(() -> w.findViewById(R.id.authority).getVisibility() == View.VISIBLE);
        press(w.findViewById(R.id.authority));
        // Authorising starts an SMS send intent whose body carries the driver's name, ID number
        // and plate.
        Intent sms = Shadows.shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").contains("张建国+440106198001011230"));
        assertTrue(sms.getStringExtra("sms_body").contains("粤A12345"));
        press(w.findViewById(R.id.callPhone));
        // The call popup lists the consignee, the pick-up contact and the hotline, each with its
        // number.
        assertEquals("收货人(13900000002)", text(popup(), R.id.consignorPhone));
        assertEquals("提货联系人(13900000001)", text(popup(), R.id.consignorContactPhone));
        assertEquals("客服热线(400-600-5656)", text(popup(), R.id.mendDT));

        WaybillOperationActivity done = open("日用品").get();
        // This order shows the track button, which opens its bill.
        waitFor(() -> done.findViewById(R.id.track).getVisibility() == View.VISIBLE);
        // 回单照片的行不留下轮询的线程
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("WayBillAdapter$DrawingCacheTask")));
        press(done.findViewById(R.id.track));
        View bill = next(OrderBill.class).getWindow().getDecorView();
        // The bill shows the weight with one decimal and a unit, and the price after the currency
        // sign.
        assertEquals("20.0 吨", text(bill, R.id.realWeight));
        assertEquals("￥ 5200.0", text(bill, R.id.totalPrice));
    }

    @Test
    public void splitWeightsMustAddUpToTheOrder() throws Exception {
        home = mainScreen(COMPANY);
        WaybillOperationActivity w = open("电子元件").get();
        press(w.findViewById(R.id.separate_bill));
        SeparatebillActivity split = next(SeparatebillActivity.class);
        LinearLayout boxes = split.findViewById(R.id.list_lin);
        split.findViewById(R.id.bt_add).performClick();
        ((TextView) boxes.getChildAt(0)).setText("十");
        split.findViewById(R.id.commit).performClick();
        waitToast("请输入正确的重量");
        split.findViewById(R.id.bt_delete).performClick();
        ((TextView) boxes.getChildAt(0)).setText("10");
        ((TextView) boxes.getChildAt(1)).setText("15");
        split.findViewById(R.id.commit).performClick();
        waitToast("拆分数量之和须等于运单总量30.0");
        ((TextView) boxes.getChildAt(1)).setText("20");
        split.findViewById(R.id.commit).performClick();
        waitToast("拆单成功");

        home.pause().resume();
        // After the reload the main list has four entries, and two of them are the split parts.
        waitFor(() -> goods().size() == 4);
        assertTrue(goods().containsAll(Arrays.asList("电子元件(10.0吨)", "电子元件(20.0吨)")));
    }

    @Test
    public void wrongDeliveryCodeIsRefusedThenExceptionAndUndoPickUp() throws Exception {
        home = mainScreen(COMPANY);
        ActivityController<WaybillOperationActivity> c = open("服装");
        WaybillOperationActivity w = c.get();
        press(w.findViewById(R.id.getGoods));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // rightTxt sends the pick-up with no photo or remark.
        next(UpLoadPicActivity.class).findViewById(R.id.rightTxt).performClick();
        waitToast("提货成功");
        c.pause().resume();
        waitFor(() -> w.findViewById(R.id.confirmation).getVisibility() == View.VISIBLE);

        String code = Backend.sms("13900000002");
        input(w, R.id.confirmation, code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0'));
        waitToast("收货验证码错误");

        // On the waybill screen, rightTxt opens the exception report.
        press(w.findViewById(R.id.rightTxt));
        UpLoadPicActivity exception = next(UpLoadPicActivity.class);
        type(exception, R.id.reMark, "包装破损");
        exception.findViewById(R.id.commit).performClick();
        waitToast("上报异常成功");
        c.pause().resume();
        waitFor(() -> tracks(w).size() == 5 && tracks(w).get(0).startsWith("上报异常"));
        // The exception adds a fifth track but leaves the delivery code field open.
        assertEquals(View.VISIBLE, w.findViewById(R.id.confirmation).getVisibility());

        // Undoing the pick-up returns the order to the pick-up step.
        press(w.findViewById(R.id.cancle));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitToast("取消提货成功!");
        waitFor(() -> w.findViewById(R.id.getGoods).getVisibility() == View.VISIBLE);
        waitFor(() -> tracks(w).get(0).startsWith("取消提货"));
    }

    /** 后台存下的上传图片 */
    private static String picture(JSONObject image) throws Exception {
        try (InputStream in = new URL(image.getString("url")).openStream()) {
            // ISO-8859-1 maps every byte to one char, so binary content compares byte for byte.
            // The \A delimiter makes the whole stream one token, and an empty body makes next
            // throw.
            return new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
        }
    }

    /** 首页运单列表的货物栏 */
    private List<String> goods() {
        ListView lv = ((VListView) home.get().findViewById(R.id.listView)).getListView();
        List<String> l = new ArrayList<>();
        // Footer rows are left out of the count, and a list with no adapter yet yields an empty
        // result.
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
        // Clicks by position, then takes the started waybill screen. Waiting for at least one
        // track means the order has loaded before the caller reads it.
        lv.performItemClick(null, k, k);
        ActivityController<WaybillOperationActivity> c = started(WaybillOperationActivity.class);
        waitFor(() -> tracks(c.get()).size() > 0);
        return c;
    }

    /** 在列表里点第 k 项, 选中的结果交回 to */
    private static void pick(Activity to, VListActivity l, int k) throws Exception {
        tapRow(l, k);
        back(to, l);
    }

    private static View trackView(Activity w, int k) {
        ListView lv = w.findViewById(R.id.listView);
        // Track k sits after the list's header views, so its position is offset by the header
        // count.
        return lv.getAdapter().getView(lv.getHeaderViewsCount() + k, null, lv);
    }

    /** 运单页的跟踪记录标题, 新的在前 */
    private static List<String> tracks(Activity w) {
        ListView lv = w.findViewById(R.id.listView);
        List<String> l = new ArrayList<>();
        // Header rows are not tracks, so they are taken off the count.
        for (int k = 0; lv.getAdapter() != null && k < lv.getAdapter().getCount() - lv.getHeaderViewsCount(); k++) {
            l.add(text(trackView(w, k), R.id.title));
        }
        return l;
    }
}
