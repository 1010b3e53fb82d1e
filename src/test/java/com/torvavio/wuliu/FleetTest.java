/*
 * Runs the fleet and contact screens end to end against the test backend. A company user lists,
 * adds, edits and deletes cars and drivers, and a shipper adds a contact and picks it for an
 * order. Each test starts from mainScreen with a seeded login, opens a screen from the drawer or a
 * button, and takes the started activity with started or next. Every list here is the shared
 * SListActivity. The private back helper stands for returning from a child screen by pausing and
 * resuming the list, which makes it reload. rows joins each row's chosen texts so a whole row can
 * be compared as one string.
 */
package com.torvavio.wuliu;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.common.AddDriverActivity;
import com.torvavio.wuliu.ui.common.CarActivity;
import com.torvavio.wuliu.ui.common.ConsignorActivity;
import com.torvavio.wuliu.ui.common.SListActivity;
import com.torvavio.wuliu.ui.postgoods.PostGoodsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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
        MainActivity main = mainScreen(COMPANY).get();
        drawer(main, R.id.list_car);
        ActivityController<SListActivity> c = list();
        SListActivity cars = c.get();
        // 首次进入列表, 窗口得到焦点时有引导图, 点击关闭
        c.windowFocusChanged(true);
        popup().findViewById(R.id.iv_lead).performClick();
        assertFalse(app().getLatestPopupWindow().isShowing());
        // After scrolling to the end, which requests the next page, the count is still 10. The
        // seeded cars therefore end with the first page, and the added car lands at index 10.
        scrollDown(cars);
        assertEquals(10, adapter(cars).getCount());

        press(cars.findViewById(R.id.rightTxt));
        CarActivity add = next(CarActivity.class);
        input(add, R.id.inputCarHeadNumber, "粤b7777f");
        add.findViewById(R.id.inputCarInfo).performClick();
        // In the filter popup, the sublv item at position 2 and then the lv item at position 1
        // choose the length and body that the row shows later. These click listeners only need the
        // position, so a null view and id 0 are enough.
        View filter = popup();
        ((ListView) filter.findViewById(R.id.sublv)).performItemClick(null, 2, 0);
        ((ListView) filter.findViewById(R.id.lv)).performItemClick(null, 1, 0);
        // A lone "." is rejected as a weight on the screen itself, so the toast is checked right
        // after the click, with no wait.
        input(add, R.id.inputCargoWeight, ".");
        add.findViewById(R.id.commit).performClick();
        assertEquals("请输入载货重量", ShadowToast.getTextOfLatestToast());
        input(add, R.id.inputCargoWeight, "12");
        input(add, R.id.inputCargoSpace, "30");
        photo(add, add.findViewById(R.id.firstPic));
        photo(add, add.findViewById(R.id.thirdPic));
        add.findViewById(R.id.commit).performClick();
        waitToast("添加车辆成功");
        assertTrue(add.isFinishing());
        back(c);
        // The plate was typed in lower case and comes back upper case, and weight and volume show
        // one decimal (12 becomes 12.0).
        assertEquals("粤B7777F/6.8米,厢式/重量:12.0吨,方数:30.0方", rows(cars, R.id.carNumber, R.id.carInfo, R.id.cargo).get(10));

        // row() builds a new view through getView, and its change and delete buttons act on the
        // car at that position.
        row(cars, 10).findViewById(R.id.change_action).performClick();
        CarActivity edit = next(CarActivity.class);
        assertEquals("厢式/6.8米", text(edit, R.id.carInfo));
        input(edit, R.id.inputCargoWeight, "15");
        edit.findViewById(R.id.commit).performClick();
        waitToast("修改车辆成功");
        back(c);
        // Only the weight changed in the edit, from 12.0 to 15.0; the plate and the volume stay
        // the same.
        assertEquals("粤B7777F/重量:15.0吨,方数:30.0方", rows(cars, R.id.carNumber, R.id.cargo).get(10));

        row(cars, 10).findViewById(R.id.delete_action).performClick();
        waitToast("删除车辆成功");
        // Deleting reloads the list without leaving the screen, so settle waits for that reload
        // instead of calling back(c).
        settle(cars);
        assertEquals(10, adapter(cars).getCount());
        assertFalse(rows(cars, R.id.carNumber).contains("粤B7777F"));

        // 引导图只出现一次
        c.pause().stop().destroy();
        drawer(main, R.id.list_car);
        list().windowFocusChanged(true);
        assertFalse(app().getLatestPopupWindow().isShowing());
    }

    @Test
    public void companyRemovesSeededDriverAndAddsHimBackByPhone() throws Exception {
        MainActivity main = mainScreen(COMPANY).get();
        drawer(main, R.id.list_driver);
        ActivityController<SListActivity> c = list();
        SListActivity drivers = c.get();
        assertEquals(Collections.singletonList("张建国/13800000001/空闲"),
                rows(drivers, R.id.userName, R.id.userPhone, R.id.isFree));
        // The change button of a driver row is hidden, so drivers can only be removed and added
        // back, not edited.
        assertEquals(View.GONE, row(drivers, 0).findViewById(R.id.change_action).getVisibility());

        row(drivers, 0).findViewById(R.id.delete_action).performClick();
        waitToast("删除司机成功");
        settle(drivers);
        assertEquals(0, adapter(drivers).getCount());

        press(drivers.findViewById(R.id.rightTxt));
        AddDriverActivity add = next(AddDriverActivity.class);
        type(add, R.id.userPhone, DRIVER);
        press(add.findViewById(R.id.commit));
        waitToast("添加司机成功");
        assertTrue(add.isFinishing());
        back(c);
        // Adding the same driver account back by phone brings back the same row, with name, phone
        // and free state unchanged.
        assertEquals(Collections.singletonList("张建国/13800000001/空闲"),
                rows(drivers, R.id.userName, R.id.userPhone, R.id.isFree));
    }

    @Test
    public void shipperAddsContactAndPicksItAsConsignee() throws Exception {
        MainActivity main = mainScreen(SHIPPER).get();
        press(main.findViewById(R.id.post));
        // The post button opens a choice popup; the ordinary waybill button in it starts
        // PostGoodsActivity.
        popup().findViewById(R.id.bt_ordinaryWaybill).performClick();
        PostGoodsActivity post = next(PostGoodsActivity.class);
        post.findViewById(R.id.chooseConsignor).performClick();
        ActivityController<SListActivity> c = list();
        SListActivity contacts = c.get();
        assertEquals(Arrays.asList("王芳/13900000001/上海浦江仓储有限公司", "赵强/13900000002/广州华南贸易有限公司"),
                rows(contacts, R.id.userName, R.id.userPhone, R.id.userCompany));

        press(contacts.findViewById(R.id.rightTxt));
        ConsignorActivity add = next(ConsignorActivity.class);
        type(add, R.id.consignorName, "孙丽");
        type(add, R.id.consignorPhone, "13900000009");
        type(add, R.id.consignorCompany, "杭州西湖商贸有限公司");
        add.findViewById(R.id.commit).performClick();
        waitToast("添加联系人成功");
        assertTrue(add.isFinishing());
        back(c);
        assertEquals("孙丽/13900000009/杭州西湖商贸有限公司", rows(contacts, R.id.userName, R.id.userPhone, R.id.userCompany).get(2));

        // In picking mode, tapping a row finishes the list with that contact as its result.
        // back(post, contacts) delivers the result, and the field then shows the name with the
        // phone in brackets.
        tapRow(contacts, 2);
        assertTrue(contacts.isFinishing());
        back(post, contacts);
        assertEquals("孙丽(13900000009)", text(post, R.id.chooseConsignor));
    }

    @Test
    public void carWithoutNumberAndUnknownDriverPhoneAreRefused() throws Exception {
        MainActivity main = mainScreen(COMPANY).get();
        drawer(main, R.id.add_car);
        CarActivity car = next(CarActivity.class);
        // An empty plate is rejected on the screen, so the toast is there straight after the
        // click.
        car.findViewById(R.id.commit).performClick();
        assertEquals("请输入车头车牌号", ShadowToast.getTextOfLatestToast());

        drawer(main, R.id.add_driver);
        AddDriverActivity add = next(AddDriverActivity.class);
        type(add, R.id.userPhone, SHIPPER);
        press(add.findViewById(R.id.commit));
        // The shipper's number is registered but not as a driver. Only the backend can tell that,
        // so the toast is awaited, and the screen stays open.
        waitToast("该手机号未注册司机账号");
        assertFalse(add.isFinishing());
    }

    @Test
    public void listOpenedWithoutItsKindCloses() {
        // Only titleId is given, without the extra that says which list to show, so the screen
        // finishes during setup.
        SListActivity l = Robolectric.buildActivity(SListActivity.class,
                new Intent().putExtra("titleId", R.string.financial_record)).setup().get();
        assertTrue(l.isFinishing());
    }

    private static ActivityController<SListActivity> list() throws Exception {
        // Takes the list screen started last and waits until its first page has loaded.
        ActivityController<SListActivity> c = started(SListActivity.class);
        settle(c.get());
        return c;
    }

    /** Back from another screen: the list refreshes on resume. */
    private static void back(ActivityController<SListActivity> c) throws Exception {
        // pause then resume runs onResume, which reloads the list.
        c.pause().resume();
        settle(c.get());
    }

    /** Scrolls to the last row, so that the list loads its next page. */
    private static void scrollDown(SListActivity a) throws Exception {
        ((ListView) a.findViewById(R.id.list)).setSelection(adapter(a).getCount() - 1);
        settle(a);
    }

    /** Each row's texts of the given views, joined by "/". */
    private static List<String> rows(SListActivity a, int... ids) throws Exception {
        List<String> l = new ArrayList<>();
        // Each row is built fresh through getView, and the texts of the given ids are read from it
        // in the order the ids are passed.
        for (int k = 0; k < adapter(a).getCount(); k++) {
            StringBuilder b = new StringBuilder();
            for (int id : ids) b.append(b.length() > 0 ? "/" : "").append(text(row(a, k), id));
            l.add(b.toString());
        }
        return l;
    }
}
