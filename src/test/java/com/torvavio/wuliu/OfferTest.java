/*
 * Follows a shipper's inquiry to a logistics company. The company quotes from its offer list and
 * again from the goods centre. The shipper then confirms the flat price on the waybill screen,
 * after which the offer shows as chosen. Other tests check that an empty price is refused, that a
 * newly registered company is stopped at the goods centre, and that a countdown follows its offer
 * into a recycled row. quote() drives the shared input dialog. Calling mainScreen with another
 * role switches the acting user before steps that depend on that user.
 */
package com.torvavio.wuliu;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.ui.setting.RegisterActivity;
import com.torvavio.wuliu.ui.setting.RegisterChooseRoleActivity;
import com.torvavio.wuliu.ui.setting.UserSetting;
import com.torvavio.wuliu.ui.waybill.WaybillOperationActivity;

import net.duohuo.dhroid.wiget.VListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OfferTest extends AppCase {

    @Test
    public void postedOrderReachesCompanyWhoQuotesInOffersAndGoodsCentre() throws Exception {
        int order = shipperPostsOrder("日用品");

        // 物流公司在报价列表看到询价, 发送报价
        MainActivity company = mainScreen(COMPANY).get();
        press(company.findViewById(R.id.offerList));
        VListActivity offers = settle(next(VListActivity.class));
        View row = row(offers, 0);
        // Goods, status and button are joined with spaces so one assert covers the whole new row.
        assertEquals("日用品5.0车 待报价 发送报价", text(row, R.id.goodsName) + " " + text(row, R.id.status) + " " + text(row, R.id.commit));
        // 倒计时: 询价 24 小时后过期
        pump(1000);
        String left = text(((ListView) offers.findViewById(R.id.list)).getChildAt(0), R.id.expireTime);
        // After one second the time left starts with 23:5, so the assertion passes anywhere from
        // 23:50 to 23:59. The failure message is the text that was read.
        assertTrue(left, left.startsWith("23:5"));
        quote(row(offers, 0).findViewById(R.id.commit), R.id.offerTon, "180", "含装卸");
        waitToast("发送报价成功");
        // The tip shows after a quote and is gone once more than 3 s have passed.
        assertEquals(View.VISIBLE, offers.findViewById(R.id.tip).getVisibility());
        pump(3100);
        assertEquals(View.GONE, offers.findViewById(R.id.tip).getVisibility());
        settle(offers);
        // After reloading, the status shows the quoted price and the button becomes 重新报价.
        assertEquals("180.0 重新报价", text(row(offers, 0), R.id.status) + " " + text(row(offers, 0), R.id.commit));

        // 货源中心再报价, 报价列表随之更新
        VListActivity goods = settle(Robolectric.buildActivity(VListActivity.class,
                new Intent().putExtra("titleId", R.string.list_goods)).setup().get());
        assertEquals("日用品", text(row(goods, 0), R.id.goodsName));
        quote(row(goods, 0).findViewById(R.id.bt_carriage), R.id.offerTon, "170", "");
        waitToast("报价成功");
        // startRecomGoods opens another list for that route and province codes, where the new
        // inquiry must also appear.
        VListActivity.startRecomGoods(goods, "广东省", "上海市", 440000, 310000);
        assertEquals("日用品", text(row(settle(next(VListActivity.class)), 0), R.id.goodsName));
        ((VListView) offers.findViewById(R.id.listView)).onRefresh();
        settle(offers);
        assertEquals("170.0", text(row(offers, 0), R.id.status));

        // 一口价即运费; 货主确认运费后, 这份报价已选择
        quote(row(offers, 0).findViewById(R.id.commit), R.id.offerIt, "950", "");
        waitToast("发送报价成功");
        mainScreen(SHIPPER);
        WaybillOperationActivity w = Robolectric.buildActivity(WaybillOperationActivity.class,
                new Intent().putExtra("id", order)).setup().get();
        waitFor(() -> w.findViewById(R.id.confirmationFreight).getVisibility() == View.VISIBLE);
        press(w.findViewById(R.id.confirmationFreight));
        // btn_right is the confirming button of the dialog that confirmationFreight opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitToast("已确认运费");
        ListView tracks = w.findViewById(R.id.listView);
        // The first non-header track row must record the confirmed freight.
        waitFor(() -> "运费950.0元".equals(text(tracks.getAdapter().getView(tracks.getHeaderViewsCount(), null, tracks), R.id.reMark)));
        mainScreen(COMPANY);
        ((VListView) offers.findViewById(R.id.listView)).onRefresh();
        settle(offers);
        assertEquals("已选择", text(row(offers, 0), R.id.status));
    }

    @Test
    public void emptyPriceRefusedAndUnapprovedCompanyStopped() throws Exception {
        MainActivity company = mainScreen(COMPANY).get();
        press(company.findViewById(R.id.offerList));
        VListActivity offers = settle(next(VListActivity.class));
        // 种子中仍在有效期内的询价 (已报价)
        quote(row(offers, 2).findViewById(R.id.commit), R.id.offerTon, "", "");
        waitToast("请输入报价");

        // 新注册的物流公司资料未审核, 不能在货源中心报价
        RegisterChooseRoleActivity role = Robolectric.buildActivity(RegisterChooseRoleActivity.class).setup().get();
        ((CheckBox) role.findViewById(R.id.agree)).setChecked(true);
        press(role.findViewById(R.id.logisticCompany));
        RegisterActivity r = next(RegisterActivity.class);
        type(r, R.id.userPhone, "13900000031");
        type(r, R.id.userName, "周通达");
        type(r, R.id.userPsw1, "abc123");
        type(r, R.id.userPsw2, "abc123");
        r.findViewById(R.id.getCode).performClick();
        waitToast("验证码已发送");
        // The code comes from the backend stub's record of the SMS sent to that phone.
        type(r, R.id.userPin, Backend.sms("13900000031"));
        r.findViewById(R.id.register).performClick();
        waitFor(() -> app().peekNextStartedActivity() != null);
        // Registration signs the new company in and opens the main screen. Starts are cleared
        // afterwards so the next check sees only UserSetting.
        next(MainActivity.class);
        waitFor(() -> "周通达".equals(user().getUserBean().name));
        app().clearNextStartedActivities();
        VListActivity goods = settle(Robolectric.buildActivity(VListActivity.class,
                new Intent().putExtra("titleId", R.string.list_goods)).setup().get());
        row(goods, 0).findViewById(R.id.bt_carriage).performClick();
        // An unapproved company's quote button shows this toast, opens UserSetting and leaves no
        // dialog showing.
        assertEquals("个人资料未完善或未通过审核", ShadowToast.getTextOfLatestToast());
        next(UserSetting.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void countdownFollowsItsOfferIntoAReusedRowAndStopsWithTheScreen() throws Exception {
        MainActivity company = mainScreen(COMPANY).get();
        press(company.findViewById(R.id.offerList));
        VListActivity offers = settle(next(VListActivity.class));
        ListView list = offers.findViewById(R.id.list);
        row(offers, 2); // 种子中仍在有效期内的询价, 倒计时已开始
        // 第 1 行的视图滚动后改显示这份询价: 倒计时跟过来
        View reused = list.getChildAt(0);
        // Binding offer 2 into the view that showed row 0 is what a scroll does to a recycled row.
        adapter(offers).getView(2, reused, list);
        // At least one one-second tick passes, so the countdown writes into the reused view.
        pump(1100);
        String left = text(reused, R.id.expireTime);
        assertFalse(left.isEmpty());
        // 离开报价列表, 倒计时随之停下
        offers.finish();
        // Two more seconds pass after finish. An unchanged text shows the countdown stopped with
        // the screen.
        pump(2100);
        assertEquals(left, text(reused, R.id.expireTime));
    }

    /** Quotes by the checked method (per tonne, flat...) through the input dialog the button opens. */
    private static void quote(View button, int method, String price, String remark) {
        button.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(method)).setChecked(true);
        ((android.widget.TextView) d.findViewById(R.id.edt_input)).setText(price);
        ((android.widget.TextView) d.findViewById(R.id.reMark)).setText(remark);
        d.findViewById(R.id.btn_ok).performClick();
    }
}
