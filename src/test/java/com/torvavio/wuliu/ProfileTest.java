/*
 * Robolectric tests of the account screens reached from the main screen's drawer: profile edits,
 * ID number checks, card scoring, warehouse binding, feedback, recharge, the WeChat answer screen
 * and waybill audit. Each test starts the main screen for one role (SHIPPER, DRIVER or COMPANY),
 * opens a screen from the drawer, fills fields, and reads back toasts and view texts. Changes that
 * must persist are checked after resume. resume waits for a new user object, so those assertions
 * see data reloaded from the backend, not what the screen set locally.
 */
package com.torvavio.wuliu;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.torvavio.wuliu.bean.UserBean;
import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.common.ChargeActivity;
import com.torvavio.wuliu.ui.setting.AuditWaybillActivity;
import com.torvavio.wuliu.ui.setting.CardActivity;
import com.torvavio.wuliu.ui.setting.FeedbackActivity;
import com.torvavio.wuliu.ui.setting.StoreDialogActivity;
import com.torvavio.wuliu.ui.setting.UserSetting;
import com.torvavio.wuliu.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends AppCase {

    /** Resumes the main screen, which reloads the user from the backend. */
    private static void resume(ActivityController<MainActivity> main) throws Exception {
        UserBean before = user().getUserBean();
        main.pause().resume();
        // The wait compares references with !=, so it ends only when the reload installs a new
        // UserBean object. A reload that updated the same instance in place would leave this
        // waiting.
        waitFor(() -> user().getUserBean() != before);
    }

    @Test
    public void profileChangeShowsOnDrawer() throws Exception {
        ActivityController<MainActivity> main = mainScreen(SHIPPER);
        // The drawer header name is read before any edit, so the later asserts prove that it
        // changed.
        assertEquals("李明", text(main.get(), R.id.userName));
        drawer(main.get(), R.id.my_setting);
        UserSetting s = next(UserSetting.class);
        input(s, R.id.inputUserName, "李明华");
        input(s, R.id.inputCompanyName, "华南贸易集团");
        // The settings screen mirrors the typed name in its own header view before anything is
        // committed.
        assertEquals("李明华", text(s, R.id.userName));
        photo(s, s.findViewById(R.id.secondPic)); // 营业执照
        // This is the licence image id before commit. After the reload it must differ, which shows
        // the photo picked above was uploaded and replaced the old image.
        int licence = user().getUserBean().getBusinessLicenseImage().id;
        s.findViewById(R.id.commit).performClick();
        waitToast("我的资料已更新");
        // The drawer already shows the new name right after the success toast, without a resume.
        assertEquals("李明华", text(main.get(), R.id.userName));
        s.finish();

        // Reload from the backend so the next checks see stored values rather than the screen's
        // local copy.
        resume(main);
        assertEquals("李明华", text(main.get(), R.id.userName));
        assertNotEquals(licence, user().getUserBean().getBusinessLicenseImage().id);
        drawer(main.get(), R.id.my_setting);
        // A freshly opened settings screen reads the company name back from the reloaded user.
        assertEquals("华南贸易集团", text(next(UserSetting.class), R.id.companyName));
    }

    @Test
    public void profileRefusesBadIdNumber() throws Exception {
        MainActivity main = mainScreen(DRIVER).get();
        drawer(main, R.id.my_setting);
        UserSetting s = next(UserSetting.class);
        // Only the check digit is wrong. The weighted sum of the first 17 digits (weights
        // 7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2) is 188, and 188 mod 11 is 1. Remainder 1 maps to
        // check digit 0, so the trailing 1 fails.
        input(s, R.id.inputUserIDCard, "440106198001011231");
        s.findViewById(R.id.commit).performClick();
        // The toast is read with no wait, so the refusal must come straight from the click, before
        // any request.
        assertEquals("请输入正确的身份证号码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardCommentRefusesScoreThatIsNoNumber() throws Exception {
        drawer(mainScreen(COMPANY).get(), R.id.my_card);
        CardActivity card = next(CardActivity.class);
        ((ViewPager) card.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Lets the switch to the second pager page take effect before that page's fields are typed
        // into.
        pump(100);
        // A lone dot is not a number, so the score is refused with the 0-5 range message.
        type(card, R.id.et_score, ".");
        type(card, R.id.et_phone, COMPANY);
        type(card, R.id.et_comment, "很好");
        card.findViewById(R.id.card_ok).performClick();
        assertEquals("请输入0-5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindWarehouseShowsOnProfile() throws Exception {
        ActivityController<MainActivity> main = mainScreen(SHIPPER);
        drawer(main.get(), R.id.my_setting);
        UserSetting s = next(UserSetting.class);
        // Starting state: no warehouse account is bound.
        assertEquals("未绑定", text(s, R.id.tv_bind));
        s.findViewById(R.id.storage_change).performClick();
        StoreDialogActivity d = next(StoreDialogActivity.class);
        d.findViewById(R.id.vip_name).performClick();
        ListView members = d.findViewById(R.id.lv_input);
        // The member list fills asynchronously after the company field is tapped, so the test
        // waits for it to show before counting two entries.
        waitFor(() -> members.getVisibility() == View.VISIBLE);
        assertEquals(2, members.getAdapter().getCount());
        // Choosing the first entry copies its company name into the company field.
        members.performItemClick(null, 0, 0);
        assertEquals("广州华南贸易有限公司", text(d, R.id.vip_name));
        type(d, R.id.store_name, "huanan");
        type(d, R.id.store_password, "654321");
        d.findViewById(R.id.btn_ok).performClick();
        // A wrong password is refused first. The dialog stays open, so the same fields are retyped
        // for the second try.
        waitToast("仓储系统用户名或密码错误");
        type(d, R.id.store_password, "123456");
        d.findViewById(R.id.btn_ok).performClick();
        waitToast("仓储绑定更改成功");
        d.finish();
        s.finish();

        // After the reload a new settings screen is opened, so the bound state, company and
        // account name all come from the backend.
        resume(main);
        drawer(main.get(), R.id.my_setting);
        UserSetting after = next(UserSetting.class);
        assertEquals("已绑定", text(after, R.id.tv_bind));
        assertEquals("广州华南贸易有限公司", text(after, R.id.storage_company));
        assertEquals("huanan", text(after, R.id.storage_name));
    }

    @Test
    public void feedbackIsSentAndEmptyOneRefused() throws Exception {
        MainActivity main = mainScreen(DRIVER).get();
        drawer(main, R.id.feedback);
        FeedbackActivity f = next(FeedbackActivity.class);
        // rightTxt is the send action here. With no text it is refused, and the screen stays open.
        f.findViewById(R.id.rightTxt).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(f.isFinishing());
        type(f, R.id.reMark, "提货地址定位不准");
        f.findViewById(R.id.rightTxt).performClick();
        // Sending is asynchronous. Success closes the screen, and the toast is checked only after
        // that.
        waitFor(f::isFinishing);
        assertEquals("反馈成功!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rechargeEndsUnpaidWithBalanceUnchanged() throws Exception {
        ActivityController<MainActivity> main = mainScreen(SHIPPER);
        String balance = text(main.get(), R.id.balance);
        // The whole balance text is kept so the final compare is exact. The message argument shows
        // the actual text if the prefix check fails.
        assertTrue(balance, balance.startsWith("20000"));
        drawer(main.get(), R.id.charge);
        ChargeActivity c = next(ChargeActivity.class);
        GridView amounts = c.findViewById(R.id.gridView);
        ((CheckBox) amounts.getAdapter().getView(1, null, amounts).findViewById(R.id.chargeBtn)).setChecked(true);
        assertEquals("800", text(c, R.id.money));
        // 再点一次取消, 重绘的格子不再选中, 金额清空
        ((CheckBox) amounts.getAdapter().getView(1, null, amounts).findViewById(R.id.chargeBtn)).setChecked(false);
        // A newly built view of position 1 must come up unchecked. This proves the adapter keeps
        // the deselection, not just the CheckBox instance that was toggled.
        assertFalse(((CheckBox) amounts.getAdapter().getView(1, null, amounts).findViewById(R.id.chargeBtn)).isChecked());
        assertEquals("", text(c, R.id.money));
        // An amount typed by hand goes on to the payment choice popup in the same way.
        type(c, R.id.money, "800");
        c.findViewById(R.id.commit).performClick();
        popup().findViewById(R.id.aliPay).performClick();
        // String.valueOf turns a missing toast into the text "null", so polling before any toast
        // appears does not throw.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付失败"));
        c.finish();

        resume(main);
        // The failed payment leaves the balance text exactly as it was before.
        assertEquals(balance, text(main.get(), R.id.balance));
    }

    @Test
    public void wechatAnswerClosesItsEntryScreen() {
        // The extras form a user-cancel answer. The entry screen must finish itself during setup.
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("errCode", -2).putExtra("errStr", "用户取消");
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    }

    @Test
    public void rechargeAmountReadInAnyLocaleAndLoneDotRefused() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale uses a comma as its decimal separator, so this checks that a
        // dot-separated amount is still read.
        Locale.setDefault(Locale.GERMANY);
        try {
            ChargeActivity c = Robolectric.buildActivity(ChargeActivity.class).setup().get();
            // A lone dot is refused as if no amount had been filled in.
            type(c, R.id.money, ".");
            c.findViewById(R.id.commit).performClick();
            assertEquals("请填写充值金额", ShadowToast.getTextOfLatestToast());
            type(c, R.id.money, "300.5");
            c.findViewById(R.id.commit).performClick();
            // Reaching the payment popup shows that 300.5 was accepted under the German locale.
            popup();
        } finally {
            // Restore the default so later tests don't run with the German locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void auditApprovesWaitingOrder() throws Exception {
        shipperPostsOrder("木材");
        // Two orders are posted so the audit can run in two rounds.
        shipperPostsOrder("钢材");
        ActivityController<MainActivity> main = mainScreen(COMPANY);
        drawer(main.get(), R.id.auditWaybill);
        AuditWaybillActivity a = next(AuditWaybillActivity.class);
        ListView list = a.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 holds the order that was posted second.
        assertEquals("品名:钢材", text(row, R.id.goodsName));
        list.performItemClick(row, 0, 0);
        // Tapping a row selects it, and the counter reports one selected item.
        assertEquals("已选中1项", text(a, R.id.tv_show));
        a.findViewById(R.id.bt_audit).performClick();
        waitToast("审核成功");
        // the next audit sends only the order still waiting
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        a.findViewById(R.id.bt_audit).performClick();
        // With nothing left to audit, the empty-state view shows in place of the list.
        waitFor(() -> a.findViewById(R.id.tv_unOpen).getVisibility() == View.VISIBLE);
        assertEquals("审核成功", ShadowToast.getTextOfLatestToast());
        assertEquals("暂无需要审核的运单", text(a, R.id.tv_unOpen));
        a.finish();

        // Reload the main list. The approved order comes first and now waits for dispatch.
        main.pause().resume();
        View first = row(settle(main.get()), 0);
        assertTrue(text(first, R.id.goodsName).startsWith("钢材"));
        assertEquals("未派单", text(first, R.id.status));
    }
}
