/*
 * Exercises MainActivity for each role through Robolectric. It covers order rows and their
 * filters, the driver idle switch, a dismissed permission prompt, the unread badge, the update
 * check, and the drawer with back-key handling. rows() flattens the list adapter into "from>to
 * status/button" strings, so a whole list is compared in one assert. A filter is applied by
 * clicking its header label, choosing in popup(), and calling settle(main) before the list or the
 * label is read. shown() scopes id lookups to the slide screen that holds the labels and drawer
 * values.
 */
package com.torvavio.wuliu;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.services.LocationServices;
import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.common.SListActivity;
import com.torvavio.wuliu.ui.waybill.WaybillOperationActivity;
import com.torvavio.wuliu.widget.SlideScreen;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppCase {

    /** Each row as "from>to status/button". */
    private static List<String> rows(MainActivity main) throws Exception {
        List<String> l = new ArrayList<>();
        // Every adapter position is read through row(), so the result follows the adapter's order.
        // For example, the pending order in the shipper test becomes SH + ">" + GZ + " 未提货/通知仓库".
        for (int k = 0; k < adapter(main).getCount(); k++) {
            View v = row(main, k);
            l.add(text(v, R.id.step1Tv) + ">" + text(v, R.id.step3Tv) + " " + text(v, R.id.status) + "/" + text(v, R.id.commit));
        }
        return l;
    }

    /** Taps row k of one of the region popup's lists (its rows take their own clicks). */
    private static void pickRegion(int list, int k) {
        // The row is built fresh from the adapter with no convertView and clicked directly. It is
        // never attached to the list, so only the row's own click listener can make the pick.
        ListView lv = popup().findViewById(list);
        lv.getAdapter().getView(k, null, lv).performClick();
    }

    private static String shown(MainActivity main, int id) {
        return text(main.findViewById(R.id.slideScreen), id);
    }

    private static final String GZ = "广州华南贸易有限公司", SH = "上海浦江仓储有限公司";

    @Test
    public void shipperSeesOwnOrdersNarrowsByStatusAndDestination() throws Exception {
        MainActivity main = mainScreen(SHIPPER).get();
        // Index 1 is the only order not yet picked up, and indices 0 and 2 go to SH. The filter
        // checks below compare against sublists of this.
        List<String> all = Arrays.asList(GZ + ">" + SH + " 已完成/查看详情", SH + ">" + GZ + " 未提货/通知仓库",
                GZ + ">" + SH + " 已确认/查看详情");
        assertEquals(all, rows(main));

        main.findViewById(R.id.filterState).performClick();
        ((ListView) popup().findViewById(R.id.lv)).performItemClick(null, 2, 2);
        settle(main);
        assertEquals("未提货", shown(main, R.id.filterState));
        assertEquals(Collections.singletonList(all.get(1)), rows(main));
        main.findViewById(R.id.filterState).performClick();
        // clear resets the label to its placeholder and brings back all three rows.
        popup().findViewById(R.id.clear).performClick();
        settle(main);
        assertEquals("运单状态", shown(main, R.id.filterState));
        assertEquals(all, rows(main));

        main.findViewById(R.id.filterTo).performClick();
        pickRegion(R.id.lv, 2);          // 上海市
        pickRegion(R.id.sublv, 0);       // 上海市
        pickRegion(R.id.subsublv, 0);    // row 0 stands for the whole city
        settle(main);
        assertEquals("上海市", shown(main, R.id.filterTo));
        assertEquals(Arrays.asList(all.get(0), all.get(2)), rows(main));
        main.findViewById(R.id.filterTo).performClick();
        popup().findViewById(R.id.clear).performClick();
        settle(main);
        assertEquals("目的地", shown(main, R.id.filterTo));
        assertEquals(all, rows(main));

        ListView lv = main.findViewById(R.id.list);
        // Clicking position 1 must open the waybill screen with that row's OrderBean in the
        // "orderBean" extra.
        lv.performItemClick(null, 1, 1);
        Intent i = app().getNextStartedActivity();
        assertEquals(WaybillOperationActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("服装", ((OrderBean) i.getSerializableExtra("orderBean")).goodsName);
    }

    @Test
    public void driverIdleSwitchChangesTheStoredUser() throws Exception {
        ActivityController<MainActivity> ctl = mainScreen(DRIVER);
        MainActivity main = ctl.get();
        CheckBox free = main.findViewById(R.id.switchState);
        // A checked box stands for isFree 0 on the backend, as the wait after the tap shows.
        assertFalse(free.isChecked());
        free.performClick();
        waitFor(() -> call("GET", "/users/" + user().getUserBean().id + "?token=" + user().getUserBean().token, null).getInt("isFree") == 0);
        ctl.pause().resume(); // the profile is fetched again
        waitFor(() -> user().getUserBean().isFree == 0);
        assertEquals("张建国", user().getUserBean().getName());
        // A new main screen takes the switch state from the stored user, so it opens checked.
        main = mainScreen(DRIVER).get();
        assertTrue(((CheckBox) main.findViewById(R.id.switchState)).isChecked());
    }

    @Test
    public void cancelledPermissionPromptCountsAsRefused() throws Exception {
        MainActivity main = mainScreen(DRIVER).get();
        // Empty permission and result arrays are what the platform delivers when the prompt is
        // dismissed. The screen must treat them as a refusal and show its dialog.
        main.onRequestPermissionsResult(3, new String[0], new int[0]);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void badgeShowsUnreadCount() throws Exception {
        MainActivity main = mainScreen(SHIPPER).get();
        // The badge is the second child of the parent of R.id.tv, so this depends on that layout
        // order.
        View badge = ((ViewGroup) main.findViewById(R.id.tv).getParent()).getChildAt(1);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) badge).getText().toString());
    }

    @Test
    public void updateCheckReportsNoUpdate() throws Exception {
        MainActivity main = mainScreen(COMPANY).get();
        // tv_new stays empty until the update check answers, and the wait keys on that.
        waitFor(() -> !shown(main, R.id.tv_new).isEmpty());
        assertEquals("已是最新版本", shown(main, R.id.tv_new));
    }

    @Test
    public void driverSeesDispatchedOrdersAndItsButtonsNarrowThem() throws Exception {
        MainActivity main = mainScreen(DRIVER).get();
        List<String> all = Arrays.asList("北京市朝阳区建国路93号>上海市浦东新区张江路88号 已完成/查看详情",
                "上海市浦东新区张江路88号>广东省广州市天河区天河路385号 未提货/立即提货");
        assertEquals(all, rows(main));
        // The unGetting button leaves only the order not yet picked up, and unDelivery after it
        // leaves none.
        main.findViewById(R.id.unGetting).performClick();
        settle(main);
        assertEquals(all.subList(1, 2), rows(main));
        main.findViewById(R.id.unDelivery).performClick();
        settle(main);
        assertEquals(Collections.emptyList(), rows(main));
        Intent s;
        while (!(s = app().getNextStartedService()).hasExtra("wayOrderId")) ;
        assertEquals(LocationServices.class.getName(), s.getComponent().getClassName());
        // The first such intent must carry wayOrderId 0, not the -1 default, so the extra is
        // present with the value 0.
        assertEquals(0, s.getIntExtra("wayOrderId", -1));
    }

    @Test
    public void drawerShowsRoleEntriesOpensThemOnlyWhenOpenAndBackClosesThenExits() throws Exception {
        MainActivity main = mainScreen(COMPANY).get();
        assertEquals("5000元", shown(main, R.id.balance));
        assertEquals("95", shown(main, R.id.tv_point));
        assertEquals(View.GONE, main.findViewById(R.id.freezeBalanceLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.consignor).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.logisticCompany).getVisibility());
        // While the drawer is closed, its entries start nothing. press on the avatar opens it, and
        // only then does the same entry open SListActivity.
        main.findViewById(R.id.list_driver).performClick();
        assertEquals(null, app().getNextStartedActivity());
        press(main.findViewById(R.id.topUserPic));
        press(main.findViewById(R.id.list_driver));
        Intent i = app().getNextStartedActivity();
        assertEquals(SListActivity.class.getName(), i.getComponent().getClassName());

        // Back first closes an open drawer without finishing. The second press only shows the exit
        // toast, and the third finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(((SlideScreen) main.findViewById(R.id.slideScreen)).isShowOn());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("再按一次，退出程序", ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());
    }
}
