package com.torvavio.wuliu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.torvavio.wuliu.tools.DataCacheManager;
import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.WelcomeActivity;
import com.torvavio.wuliu.ui.common.AddDriverActivity;
import com.torvavio.wuliu.ui.common.CarActivity;
import com.torvavio.wuliu.ui.common.ConsignorActivity;
import com.torvavio.wuliu.ui.common.SListActivity;
import com.torvavio.wuliu.ui.postgoods.PostGoodsActivity;
import com.torvavio.wuliu.widget.SlideScreen;

import net.duohuo.dhroid.adapter.SNetAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FleetTest extends AppCase {

    @Test
    public void companyAddsCarSeesItListedEditsAndDeletesIt() throws Exception {
        MainActivity main = start(COMPANY);
        ActivityController<SListActivity> c = drawer(main, R.id.list_car);
        SListActivity cars = c.get();
        // 首次进入列表, 窗口得到焦点时有引导图, 点击关闭
        c.windowFocusChanged(true);
        popup().findViewById(R.id.iv_lead).performClick();
        assertFalse(latestPopup().isShowing());
        scrollDown(cars);
        assertEquals(10, adapter(cars).getCount());

        tap(cars.findViewById(R.id.rightTxt));
        CarActivity add = next(CarActivity.class);
        input(add, R.id.inputCarHeadNumber, "粤b7777f");
        add.findViewById(R.id.inputCarInfo).performClick();
        View filter = popup();
        ((ListView) filter.findViewById(R.id.sublv)).performItemClick(null, 2, 0);
        ((ListView) filter.findViewById(R.id.lv)).performItemClick(null, 1, 0);
        input(add, R.id.inputCargoWeight, "12");
        input(add, R.id.inputCargoSpace, "30");
        photo(add, R.id.firstPic);
        photo(add, R.id.thirdPic);
        add.findViewById(R.id.commit).performClick();
        toast("添加车辆成功");
        assertTrue(add.isFinishing());
        back(c);
        assertEquals("粤B7777F/6.8米,厢式/重量:12.0吨,方数:30.0方", rows(cars, R.id.carNumber, R.id.carInfo, R.id.cargo).get(10));

        row(cars, 10).findViewById(R.id.change_action).performClick();
        CarActivity edit = next(CarActivity.class);
        assertEquals("厢式/6.8米", text(edit.getWindow().getDecorView(), R.id.carInfo));
        input(edit, R.id.inputCargoWeight, "15");
        edit.findViewById(R.id.commit).performClick();
        toast("修改车辆成功");
        back(c);
        assertEquals("粤B7777F/重量:15.0吨,方数:30.0方", rows(cars, R.id.carNumber, R.id.cargo).get(10));

        row(cars, 10).findViewById(R.id.delete_action).performClick();
        toast("删除车辆成功");
        settle(cars);
        assertEquals(10, adapter(cars).getCount());
        assertFalse(rows(cars, R.id.carNumber).contains("粤B7777F"));

        // 引导图只出现一次
        c.pause().stop().destroy();
        drawer(main, R.id.list_car).windowFocusChanged(true);
        assertFalse(latestPopup().isShowing());
    }

    @Test
    public void companyRemovesSeededDriverAndAddsHimBackByPhone() throws Exception {
        MainActivity main = start(COMPANY);
        ActivityController<SListActivity> c = drawer(main, R.id.list_driver);
        SListActivity drivers = c.get();
        assertEquals(Collections.singletonList("张建国/13800000001/空闲"),
                rows(drivers, R.id.userName, R.id.userPhone, R.id.isFree));
        assertEquals(View.GONE, row(drivers, 0).findViewById(R.id.change_action).getVisibility());

        row(drivers, 0).findViewById(R.id.delete_action).performClick();
        toast("删除司机成功");
        settle(drivers);
        assertEquals(0, adapter(drivers).getCount());

        tap(drivers.findViewById(R.id.rightTxt));
        AddDriverActivity add = next(AddDriverActivity.class);
        type(add, R.id.userPhone, DRIVER);
        tap(add.findViewById(R.id.commit));
        toast("添加司机成功");
        assertTrue(add.isFinishing());
        back(c);
        assertEquals(Collections.singletonList("张建国/13800000001/空闲"),
                rows(drivers, R.id.userName, R.id.userPhone, R.id.isFree));
    }

    @Test
    public void shipperAddsContactAndPicksItAsConsignee() throws Exception {
        MainActivity main = start(SHIPPER);
        tap(main.findViewById(R.id.post));
        popup().findViewById(R.id.bt_ordinaryWaybill).performClick();
        PostGoodsActivity post = next(PostGoodsActivity.class);
        post.findViewById(R.id.chooseConsignor).performClick();
        ActivityController<SListActivity> c = list();
        SListActivity contacts = c.get();
        assertEquals(Arrays.asList("王芳/13900000001/上海浦江仓储有限公司", "赵强/13900000002/广州华南贸易有限公司"),
                rows(contacts, R.id.userName, R.id.userPhone, R.id.userCompany));

        tap(contacts.findViewById(R.id.rightTxt));
        ConsignorActivity add = next(ConsignorActivity.class);
        type(add, R.id.consignorName, "孙丽");
        type(add, R.id.consignorPhone, "13900000009");
        type(add, R.id.consignorCompany, "杭州西湖商贸有限公司");
        add.findViewById(R.id.commit).performClick();
        toast("添加联系人成功");
        assertTrue(add.isFinishing());
        back(c);
        assertEquals("孙丽/13900000009/杭州西湖商贸有限公司", rows(contacts, R.id.userName, R.id.userPhone, R.id.userCompany).get(2));

        ListView lv = contacts.findViewById(R.id.list);
        lv.performItemClick(row(contacts, 2), 2, adapter(contacts).getItemId(2));
        assertTrue(contacts.isFinishing());
        ShadowActivity list = Shadows.shadowOf(contacts);
        Shadows.shadowOf(post).receiveResult(c.getIntent(), list.getResultCode(), list.getResultIntent());
        assertEquals("孙丽(13900000009)", text(post.getWindow().getDecorView(), R.id.chooseConsignor));
    }

    @Test
    public void carWithoutNumberAndUnknownDriverPhoneAreRefused() throws Exception {
        MainActivity main = start(COMPANY);
        tap(main.findViewById(R.id.setting));
        app().clearNextStartedActivities();
        tap(main.findViewById(R.id.add_car));
        CarActivity car = next(CarActivity.class);
        car.findViewById(R.id.commit).performClick();
        assertEquals("请输入车头车牌号", ShadowToast.getTextOfLatestToast());

        app().clearNextStartedActivities();
        tap(main.findViewById(R.id.add_driver));
        AddDriverActivity add = next(AddDriverActivity.class);
        type(add, R.id.userPhone, SHIPPER);
        tap(add.findViewById(R.id.commit));
        toast("该手机号未注册司机账号");
        assertFalse(add.isFinishing());
    }

    /** A first launch as guest caches the car dictionaries; then the user logs in and gets the main screen. */
    private static MainActivity start(String phone) throws Exception {
        user().isShowLeadPage = false;
        user().commit();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        waitFor(() -> !DataCacheManager.getInstance().getCarTypeList().isEmpty()
                && app().peekNextStartedActivity() != null);
        app().clearNextStartedActivities();
        login(phone);
        waitFor(() -> app().peekNextStartedActivity() != null);
        MainActivity main = next(MainActivity.class);
        // 定位权限的系统询问不在这里处理
        app().clearNextStartedActivities();
        return main;
    }

    /** Opens a list from the drawer of the main screen. */
    private static ActivityController<SListActivity> drawer(MainActivity main, int item) throws Exception {
        if (!((SlideScreen) main.findViewById(R.id.slideScreen)).isShowOn()) tap(main.findViewById(R.id.setting));
        app().clearNextStartedActivities();
        tap(main.findViewById(item));
        return list();
    }

    /** A tap after the screens' click guard (400 ms of wall time) has passed. */
    private static void tap(View v) throws Exception {
        Thread.sleep(450);
        v.performClick();
    }

    private static ActivityController<SListActivity> list() throws Exception {
        Intent i = app().getNextStartedActivity();
        assertEquals(SListActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<SListActivity> c = Robolectric.buildActivity(SListActivity.class, i).setup();
        settle(c.get());
        return c;
    }

    /** Back from another screen: the list refreshes on resume. */
    private static void back(ActivityController<SListActivity> c) throws Exception {
        c.pause().resume();
        settle(c.get());
    }

    private static SNetAdapter<?> adapter(SListActivity a) {
        ListView lv = a.findViewById(R.id.list);
        return (SNetAdapter<?>) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    private static void settle(SListActivity a) throws Exception {
        pump(100);
        waitFor(() -> !adapter(a).isLoading());
        pump(500);
    }

    /** Scrolls to the last row, so that the list loads its next page. */
    private static void scrollDown(SListActivity a) throws Exception {
        ((ListView) a.findViewById(R.id.list)).setSelection(adapter(a).getCount() - 1);
        settle(a);
    }

    private static View row(SListActivity a, int k) {
        return adapter(a).getView(k, null, (ListView) a.findViewById(R.id.list));
    }

    /** Each row's texts of the given views, joined by "/". */
    private static List<String> rows(SListActivity a, int... ids) {
        List<String> l = new ArrayList<>();
        for (int k = 0; k < adapter(a).getCount(); k++) {
            StringBuilder b = new StringBuilder();
            for (int id : ids) b.append(b.length() > 0 ? "/" : "").append(text(row(a, k), id));
            l.add(b.toString());
        }
        return l;
    }

    /** Types into the input dialog that a row of the car form opens, and confirms. */
    private static void input(Activity a, int row, String text) {
        a.findViewById(row).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((android.widget.TextView) d.findViewById(R.id.edt_input)).setText(text);
        d.findViewById(R.id.btn_ok).performClick();
    }

    /** Takes a photo for a slot of the car form with the camera. */
    private static void photo(Activity a, int slot) {
        a.findViewById(slot).performClick();
        popup().findViewById(R.id.camera).performClick();
        Intent camera = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        Shadows.shadowOf(a).receiveResult(camera, Activity.RESULT_OK, data);
    }

    private static PopupWindow latestPopup() {
        return app().getLatestPopupWindow();
    }

    private static View popup() {
        assertTrue(latestPopup().isShowing());
        return latestPopup().getContentView();
    }

    private static ShadowApplication app() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }

    private static void toast(String expected) throws Exception {
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
