/*
 * Walks the shipper's post-goods flows: the ordinary form, a copy of a history order, the
 * protocol-route form, refused submissions and the address screens. Each sub-screen opened from a
 * form is taken with next(), filled, confirmed and handed back with back(post, screen), so the
 * form receives its result. Submitting opens ConfirmOrder. created() enters the SMS code from the
 * backend stub. firstOrder() then resumes the main screen and finds the new waybill at the top of
 * its list. swipe() fakes a touch drag on the wheel date picker.
 */
package com.torvavio.wuliu;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Tip;
import com.torvavio.wuliu.bean.LocationBean;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.common.ChooseAddressActivity;
import com.torvavio.wuliu.ui.common.DetailedAddressActivity;
import com.torvavio.wuliu.ui.common.SListActivity;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.ui.postgoods.ConfirmOrder;
import com.torvavio.wuliu.ui.postgoods.PopupHistoryToPostGoodsActivity;
import com.torvavio.wuliu.ui.postgoods.PostGoodsActivity;
import com.torvavio.wuliu.ui.postgoods.ProtocolWayToPostGoodsActivity;
import com.torvavio.wuliu.ui.postgoods.StoreHouse;
import com.torvavio.wuliu.widget.wheelview.WheelView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import stub.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PostGoodsTest extends AppCase {

    @Test
    public void postGoodsThroughFormShowsOrderInList() throws Exception {
        ActivityController<MainActivity> main = mainScreen(SHIPPER);
        openPost(main.get(), R.id.bt_ordinaryWaybill);
        PostGoodsActivity post = next(PostGoodsActivity.class);
        post.findViewById(R.id.from).performClick();
        // Province, city, district and street rows are 4, 0, 1 and 0. The form then shows the four
        // names joined, followed by the detail typed after them.
        address(post, 4, 0, 1, 0, "天河路1号");
        assertEquals("广东省广州市天河区五山街道天河路1号", text(post, R.id.from));
        post.findViewById(R.id.et_from).performClick();
        detail(post, "天河路1号");
        post.findViewById(R.id.to).performClick();
        address(post, 2, 0, 1, 0, "");
        post.findViewById(R.id.et_to).performClick();
        detail(post, "张江路88号");
        type(post, R.id.goodsName, "电子元件");
        ((Spinner) post.findViewById(R.id.choosePayModes)).setSelection(1);
        type(post, R.id.goodsWeight, "30");
        post.findViewById(R.id.loadingTime).performClick();
        pump(500);
        // Dragging the year wheel up one row moves it to the next year.
        swipe(post.findViewById(R.id.year), 1);
        post.findViewById(R.id.pick).performClick();
        String goTime = text(post, R.id.loadingTime);
        // YEAR + 1 is added as ints before the string join, so the prefix is the next year
        // followed by a dash.
        assertTrue(goTime, goTime.startsWith(Calendar.getInstance().get(Calendar.YEAR) + 1 + "-"));
        post.findViewById(R.id.chooseConsignorContact).performClick();
        // Contact row 1 fills the consignor contact and row 0 the consignor, and the consignor
        // field must show row 0.
        contact(post, 1);
        post.findViewById(R.id.chooseConsignor).performClick();
        contact(post, 0);
        assertEquals("王芳(13900000001)", text(post, R.id.chooseConsignor));

        ConfirmOrder confirm = submit(post);
        assertEquals("￥ 6000.0", text(confirm, R.id.price));
        confirm.findViewById(R.id.getConfirmCode).performClick();
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Of two fixed codes, the one that differs from the real SMS code is typed, so the
        // rejection is certain.
        type(confirm, R.id.code, Backend.sms(SHIPPER).equals("000000") ? "111111" : "000000");
        confirm.findViewById(R.id.commit).performClick();
        waitFor(() -> "确认码错误".equals(ShadowToast.getTextOfLatestToast()));
        created(confirm);

        View row = firstOrder(main, text(confirm, R.id.orderNo));
        assertEquals("电子元件(30.0吨)", text(row, R.id.goodsName));
        assertEquals("广州华南贸易有限公司", text(row, R.id.step1Tv));
        assertEquals("上海浦江仓储有限公司", text(row, R.id.step3Tv));
        assertEquals(goTime, text(row, R.id.step2Tv));
        assertEquals("未处理", text(row, R.id.status));
        // The list shows the price with two decimals, while the confirmation showed one.
        assertEquals("￥6000.00", text(row, R.id.price));
    }

    @Test
    public void postGoodsFromHistoryOrder() throws Exception {
        // Binding a storage account lets this shipper choose warehouses on the form.
        call("POST", "/users/2/bind2store", "token=" + tokenOf(SHIPPER) + "&userName=huanan&userPassword=123456");
        ActivityController<MainActivity> main = mainScreen(SHIPPER);
        openPost(main.get(), R.id.bt_historyWaybill);
        VListActivity history = next(VListActivity.class);
        tapRow(history, 0);
        PopupHistoryToPostGoodsActivity post = next(PopupHistoryToPostGoodsActivity.class);
        // The form opens prefilled from the history order's addresses, goods and consignor.
        assertEquals("北京市朝阳区", text(post, R.id.from));
        assertEquals("建国路93号", text(post, R.id.et_from));
        assertEquals("日用品", text(post, R.id.goodsName));
        assertEquals("王芳(13900000001)", text(post, R.id.chooseConsignor));
        post.findViewById(R.id.et_from).performClick();
        detail(post, "建国路100号");
        ((Spinner) post.findViewById(R.id.choosePayModes)).setSelection(2);
        type(post, R.id.goodsWeight, "2");
        post.findViewById(R.id.loadingTime).performClick();
        pump(500);
        post.findViewById(R.id.pick).performClick();
        post.findViewById(R.id.chooseStoreHouse).performClick();
        post.findViewById(R.id.getStore).performClick();
        StoreHouse out = next(StoreHouse.class);
        // Row 0's commit chooses the outgoing warehouse and returns it to the form.
        row(out, 0).findViewById(R.id.commit).performClick();
        back(post, out);
        assertEquals("天河一号仓", text(post, R.id.chooseStoreHouse));

        ConfirmOrder confirm = submit(post);
        assertEquals("北京市朝阳区建国路100号", text(confirm, R.id.from));
        OrderBean order = (OrderBean) confirm.getIntent().getSerializableExtra("orderBean");
        // Only the outgoing warehouse was chosen, so the incoming id stays 0.
        assertEquals(1001, order.outStoreId);
        assertEquals(0, order.inStoreId);
        confirm.findViewById(R.id.getConfirmCode).performClick();
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        created(confirm);

        View row = firstOrder(main, text(confirm, R.id.orderNo));
        assertEquals("日用品(2.0车)", text(row, R.id.goodsName));
        assertEquals("未处理", text(row, R.id.status));
        assertEquals("运费待确认", text(row, R.id.price));
    }

    @Test
    public void emptyGoodsNameIsNamedAndNothingSent() throws Exception {
        openPost(mainScreen(SHIPPER).get(), R.id.bt_ordinaryWaybill);
        PostGoodsActivity post = next(PostGoodsActivity.class);
        // The history button fills the goods name from row 1 of the history list.
        post.findViewById(R.id.history).performClick();
        VListActivity history = next(VListActivity.class);
        tapRow(history, 1);
        back(post, history);
        assertEquals("服装", text(post, R.id.goodsName));
        ((Spinner) post.findViewById(R.id.choosePayModes)).setSelection(1);
        post.findViewById(R.id.loadingTime).performClick();
        pump(500);
        post.findViewById(R.id.pick).performClick();
        // The name is emptied only after every other field is set, so the name is what gets
        // refused.
        type(post, R.id.goodsName, "");
        refusedThenStorageAsksBinding(post, "请输入货品名称");
    }

    @Test
    public void protocolRouteFormRefusesBadQuantityAndKeepsDatesInTheMonth() throws Exception {
        openPost(mainScreen(SHIPPER).get(), R.id.bt_agreementWaybill);
        // The form opens from route row 0 of the protocol list.
        tapRow(next(VListActivity.class), 0);
        ProtocolWayToPostGoodsActivity post = next(ProtocolWayToPostGoodsActivity.class);
        post.findViewById(R.id.loadingTime).performClick();
        pump(500);
        // Dragging 40 rows runs the day wheel past the end of any month.
        swipe(post.findViewById(R.id.day), 40);
        WheelView month = post.findViewById(R.id.month);
        // The drag is by the difference to index 1. From month index 5 it drags down 4 rows. The
        // assertion shows index 1 is February, and the day is cut back to February's last day.
        swipe(month, 1 - month.getCurrentItem());
        post.findViewById(R.id.pick).performClick();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertTrue(text(post, R.id.loadingTime).startsWith(year + "-02-" + Tools.getDaysInMonth(year, 2) + " "));

        post.findViewById(R.id.et_from).performClick();
        detail(post, "天河路1号");
        post.findViewById(R.id.et_to).performClick();
        detail(post, "张江路88号");
        type(post, R.id.goodsName, "电子元件");
        // A lone dot is not a valid quantity.
        type(post, R.id.goodsWeight, ".");
        refusedThenStorageAsksBinding(post, "请输入正确的货物数量");
    }

    /** 提交被拒 (提示 toast, 不开新页); 未绑定仓储的货主勾选使用仓储: 弹出绑定框, 不展开仓储选项 */
    private static void refusedThenStorageAsksBinding(Activity post, String toast) throws Exception {
        post.findViewById(R.id.commit).performClick();
        // Time for any activity start to happen, so the following null check means none happened.
        pump(1000);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(app().peekNextStartedActivity());
        // This shipper has no storage account, so the click opens the binding dialog and the
        // storehouse options stay hidden.
        post.findViewById(R.id.chooseStoreHouse).performClick();
        assertEquals("仓储账号绑定", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, post.findViewById(R.id.chooseStoreHouseLayout).getVisibility());
    }

    @Test
    public void addressScreensReturnWhatTheyShow() throws Exception {
        openPost(mainScreen(SHIPPER).get(), R.id.bt_ordinaryWaybill);
        PostGoodsActivity post = next(PostGoodsActivity.class);
        post.findViewById(R.id.from).performClick();
        ChooseAddressActivity a = next(ChooseAddressActivity.class);
        // Picking all four levels enables the address field. The tip is then chosen on top of
        // that.
        pick(a, 4, 0, 1, 0);
        tip(a.tipData, "天河城");
        // Position 0 is the tip just added to tipData.
        a.onItemClick(null, null, 0, 0);
        // another province and city: the tip, county and street no longer hold
        pick(a, 0, 0);
        type(a, R.id.address, text(a, R.id.address) + "建国路1号");
        a.findViewById(R.id.rightTxt).performClick();
        back(post, a);
        LocationBean from = (LocationBean) Shadows.shadowOf(a).getResultIntent().getSerializableExtra("address");
        // The returned fullAddress must be exactly the text the screen showed.
        assertEquals(text(a, R.id.address), from.fullAddress);
        // The sum is 0 only if both ids are 0, provided neither is negative.
        assertEquals(0, from.countyId + from.countryId);

        post.findViewById(R.id.et_from).performClick();
        DetailedAddressActivity d = next(DetailedAddressActivity.class);
        tip(d.tipData, "王府井");
        d.onItemClick(null, null, 0, 0);
        // The first two characters of the tip's text are kept, and the form must show exactly
        // that.
        String shorter = text(d, R.id.address).substring(0, 2);
        type(d, R.id.address, shorter);
        d.findViewById(R.id.rightTxt).performClick();
        back(post, d);
        assertEquals(shorter, text(post, R.id.et_from));
    }

    /** Taps rows of the region lists, from the province down. */
    private static void pick(ChooseAddressActivity a, int... rows) throws Exception {
        int[] lists = {R.id.lv, R.id.sublv, R.id.subsublv, R.id.sublv4};
        for (int k = 0; k < rows.length; k++) {
            // The next list fills only after the previous tap, so the looper runs first.
            pump(100);
            ((ListView) a.findViewById(lists[k])).getChildAt(rows[k]).performClick();
        }
    }

    /** The map's input tips are out of reach here: one with a point stands in for them. */
    private static void tip(List<Tip> tips, String name) {
        Tip t = new Tip();
        t.setName(name);
        t.setDistrict("北京市东城区");
        // The point gives the tip a location, as a map tip would have.
        t.setPostion(new LatLonPoint(39.91, 116.41));
        tips.add(t);
    }

    /** The drawer's "发布货源", then one of the popup's choices. */
    private static void openPost(MainActivity main, int choice) throws InterruptedException {
        press(main.findViewById(R.id.post));
        // The choice id picks which form or list the popup opens.
        popup().findViewById(choice).performClick();
    }

    /** Picks province, city, district and street by row, types the detail after them and confirms. */
    private static void address(Activity post, int province, int city, int district, int street, String detail)
            throws Exception {
        ChooseAddressActivity a = next(ChooseAddressActivity.class);
        pick(a, province, city, district, street);
        // The detail field must be enabled once all four levels are picked, or the typing below
        // would not take.
        assertTrue(a.findViewById(R.id.address).isEnabled());
        type(a, R.id.address, text(a, R.id.address) + detail);
        a.findViewById(R.id.rightTxt).performClick();
        back(post, a);
    }

    private static void detail(Activity post, String detail) throws Exception {
        DetailedAddressActivity a = next(DetailedAddressActivity.class);
        // The screen starts with text already in the field, and the detail is appended after it.
        type(a, R.id.address, text(a, R.id.address) + detail);
        a.findViewById(R.id.rightTxt).performClick();
        back(post, a);
    }

    /** Picks a row of the shipper's contacts. */
    private static void contact(Activity post, int row) throws Exception {
        SListActivity a = next(SListActivity.class);
        tapRow(a, row);
        back(post, a);
    }

    /** Submits the form; the order number comes back and the confirmation opens. */
    private static ConfirmOrder submit(Activity post) throws Exception {
        post.findViewById(R.id.commit).performClick();
        // The form first asks the backend for an order number, so it waits for the start before
        // taking the confirmation.
        waitFor(() -> app().peekNextStartedActivity() != null);
        ConfirmOrder confirm = next(ConfirmOrder.class);
        assertTrue(text(confirm, R.id.orderNo).startsWith("WL"));
        return confirm;
    }

    /** Confirms with the code the shipper got by SMS. */
    private static void created(ConfirmOrder confirm) throws Exception {
        type(confirm, R.id.code, Backend.sms(SHIPPER));
        confirm.findViewById(R.id.commit).performClick();
        // A valid code finishes the confirmation and shows the success toast.
        waitFor(confirm::isFinishing);
        assertEquals("生成订单成功", ShadowToast.getTextOfLatestToast());
    }

    /** Back on the main screen, scrolled to the top of its list: the newest waybill, the one just confirmed. */
    private static View firstOrder(ActivityController<MainActivity> main, String orderNo) throws Exception {
        // Pausing and resuming reloads the order list.
        main.pause().resume();
        ListView lv = main.get().findViewById(R.id.listView).findViewById(R.id.list);
        // Header rows come first, so the newest waybill sits at adapter position top.
        int top = lv.getHeaderViewsCount();
        waitFor(() -> lv.getAdapter().getCount() > top
                && orderNo.equals(((OrderBean) lv.getAdapter().getItem(top)).orderNumber));
        // Scrolling to the top makes child index top the first data row.
        lv.setSelection(0);
        pump(100);
        return lv.getChildAt(top);
    }

    /** Drags a wheel up by rows (down when negative). */
    private static void swipe(View wheel, int rows) {
        // h is the height of one row, taken from the first child. y = 2.5h starts the drag in the
        // middle of the third row.
        float h = ((ViewGroup) wheel).getChildAt(0).getHeight(), y = h * 2.5f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The move is h·rows upward. With h = 40 and rows = 1, it goes from 100 to 60.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y - h * rows, 0));
        // Lifting at the moved point ends the drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y - h * rows, 0));
    }
}

