/*
 * Checks the message and finance-record lists opened from the main screen, the unread badge and
 * JPush notification broadcasts. Backend state is prepared with call() before the screens open.
 * The main screen controller is paused while a list is in front and resumed afterwards, and the
 * badge is expected to hide after that resume. Read state shows in the title colour: BLACK while
 * unread, GREY once read. header() reads the goods line from the first list header of a waybill
 * screen, which is how a test tells which waybill opened.
 */
package com.torvavio.wuliu;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.ui.waybill.WaybillOperationActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessageTest extends AppCase {

    /**
     * The title colour of a message or record after it is read.
     */
    private static final int GREY = Color.parseColor("#C2C2C2");

    @Test
    public void driverMessageAfterDispatchOpensWaybillAndClearsBadge() throws Exception {
        // 物流公司经后台接口把运单 1 派给种子里的司机与车辆
        call("POST", "/orders/1/distribution", "token=" + tokenOf(COMPANY) + "&driverId=1&carId=1&expireTime=24");

        ActivityController<MainActivity> main = mainScreen(DRIVER);
        // Dispatching order 1 gives the driver one unread message, and the badge text shows that
        // count.
        waitFor(() -> badge(main).getVisibility() == View.VISIBLE);
        assertEquals("1", badge(main).getText().toString());
        press(main.get().findViewById(R.id.rightImage));
        // The main screen is paused as it would be with the message list in front, so resuming it
        // later reloads the badge.
        main.pause();
        VListActivity msgs = next(VListActivity.class);
        View first = row(msgs, 0);
        assertEquals("新运单", text(first, R.id.title));
        assertTrue(text(first, R.id.content).contains("WL202501150001"));
        // The first row of the list carries a visible date header.
        assertEquals(View.VISIBLE, first.findViewById(R.id.date).getVisibility());
        assertEquals(Color.BLACK, ((TextView) first.findViewById(R.id.title)).getCurrentTextColor());
        // Tapping a dispatch message opens the waybill it names, here WL202501150001.
        tapRow(msgs, 0);
        assertTrue(header(next(WaybillOperationActivity.class)).contains("电子元件(30.0吨) 运单号:WL202501150001"));
        main.resume();
        waitFor(() -> badge(main).getVisibility() == View.GONE);
    }

    @Test
    public void markAllReadGreysEveryMessageAndClearsBadge() throws Exception {
        ActivityController<MainActivity> main = mainScreen(SHIPPER);
        waitFor(() -> badge(main).getVisibility() == View.VISIBLE);
        press(main.get().findViewById(R.id.rightImage));
        main.pause();
        VListActivity msgs = next(VListActivity.class);
        assertEquals("运单已派车", text(row(msgs, 0), R.id.title));
        // rightTxt marks every message read, so rows 0 and 1 both turn GREY.
        msgs.findViewById(R.id.rightTxt).performClick();
        waitFor(() -> ((TextView) row(msgs, 0).findViewById(R.id.title)).getCurrentTextColor() == GREY);
        assertEquals(GREY, ((TextView) row(msgs, 1).findViewById(R.id.title)).getCurrentTextColor());
        main.resume();
        waitFor(() -> badge(main).getVisibility() == View.GONE);
    }

    @Test
    public void dateHeadersDoNotFollowTheOrderRowsAreBoundIn() throws Exception {
        // 两个新询价 (今天) 在种子里昨天的询价消息之上
        shipperPostsOrder("日用品");
        shipperPostsOrder("服装");
        press(mainScreen(COMPANY).get().findViewById(R.id.rightImage));
        // Two fresh inquiries are posted before the company opens its messages, so rows 0 and 1
        // are today's and row 2 is older.
        VListActivity msgs = settle(next(VListActivity.class));
        // row(msgs, 2) binds row 2 first, so row 1 is bound after it. That is the order the check
        // on row 1 relies on.
        assertEquals(View.VISIBLE, row(msgs, 2).findViewById(R.id.date).getVisibility());
        // 滚回上方: 第 2 行在第 3 行之后重新绑定, 仍与第 1 行同一天
        assertEquals(View.GONE, row(msgs, 1).findViewById(R.id.date).getVisibility());
        assertEquals(View.VISIBLE, row(msgs, 0).findViewById(R.id.date).getVisibility());
    }

    @Test
    public void financeRecordsReadOneThenClear() throws Exception {
        // The finance records are opened from the shipper's drawer entry.
        drawer(mainScreen(SHIPPER).get(), R.id.financialRecord);
        VListActivity records = next(VListActivity.class);
        View first = row(records, 0);
        assertEquals("运费冻结", text(first, R.id.title));
        assertTrue(text(first, R.id.content).contains("WL202501150001"));
        assertEquals(Color.BLACK, ((TextView) first.findViewById(R.id.title)).getCurrentTextColor());
        // Tapping a row greys only that row; row 1 stays BLACK.
        tapRow(records, 0);
        waitFor(() -> ((TextView) row(records, 0).findViewById(R.id.title)).getCurrentTextColor() == GREY);
        assertEquals(Color.BLACK, ((TextView) row(records, 1).findViewById(R.id.title)).getCurrentTextColor());
        // rightTxt clears every record, and the list then shows its empty view and text.
        records.findViewById(R.id.rightTxt).performClick();
        waitFor(() -> records.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals("您暂时没有财务记录！", text(records.findViewById(R.id.listView), R.id.tv_empty));
    }

    @Test
    public void openedPushNotificationOpensWaybillReceivedOneDoesNot() throws Exception {
        login(DRIVER);
        // Logging in starts an activity. The queue is cleared so that only starts caused by the
        // pushes are seen.
        waitFor(() -> app().peekNextStartedActivity() != null);
        app().clearNextStartedActivities();
        RuntimeEnvironment.getApplication().sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_RECEIVED));
        // idleMainLooper delivers the broadcast and runs whatever it posts before the check.
        ShadowLooper.idleMainLooper();
        assertNull(app().peekNextStartedActivity());
        // Only the opened notification leads to a screen: the waybill named in the extra JSON.
        RuntimeEnvironment.getApplication().sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED));
        ShadowLooper.idleMainLooper();
        assertTrue(header(next(WaybillOperationActivity.class)).contains("服装(12.0吨) 运单号:WL202501150002"));
    }

    /** JPush 的通知广播: 附加字段指向司机的运单 2 */
    private static Intent push(String action) {
        // Both pushes differ only in action, so any difference in outcome comes from the action
        // alone.
        return new Intent(action).addCategory("com.torvavio.wuliu")
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"page\":\"order\",\"id\":2}");
    }

    private static TextView badge(ActivityController<MainActivity> main) {
        return (TextView) ((ViewGroup) main.get().findViewById(R.id.tv).getParent()).getChildAt(1);
    }

    /** 运单页列表头里的货物与运单号 */
    private static String header(WaybillOperationActivity w) throws Exception {
        ListView lv = w.findViewById(R.id.listView);
        // The header is added after loading, so the wait holds until there is one. Adapter
        // position 0 is then that header.
        waitFor(() -> lv.getHeaderViewsCount() > 0);
        return text(lv.getAdapter().getView(0, null, lv), R.id.goodsName);
    }
}
