/*
 * Tests the guest screen shown before login: its paged car list and the switch to goods, a banner
 * that opens a web page, the timed ad dialog, and where taps lead for a guest compared with a
 * logged-in user. open() builds GuestActivity and waits for both the first page and the ad dialog,
 * so every test starts with the screen loaded. The local rows and row helpers go through the
 * list's HeaderViewListAdapter. rows counts data rows only, while row adds the header count to k.
 */
package com.torvavio.wuliu;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.torvavio.wuliu.ui.GuestActivity;
import com.torvavio.wuliu.ui.common.WebErpActivity;
import com.torvavio.wuliu.ui.setting.LoginActivity;
import com.torvavio.wuliu.ui.setting.RegisterChooseRoleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GuestTest extends AppCase {

    @Test
    public void guestSeesCarsPageByPageThenGoods() throws Exception {
        GuestActivity a = open();
        ListView list = (ListView) a.findViewById(R.id.list);
        assertEquals(10, rows(list));
        View car = row(list, 0);
        assertEquals("载货重量: 18.0吨", text(car, R.id.load));
        assertEquals("高栏", text(car, R.id.type));
        assertEquals("载货空间: 45.0方", text(car, R.id.volume));
        assertEquals("车长: 9.6米", text(car, R.id.length));

        // Position 10 is past the first page of 10 rows, so the list loads the next page, which
        // adds one car.
        list.setSelection(10);
        waitFor(() -> rows(list) == 11);
        assertEquals("车长: 17.5米", text(row(list, 10), R.id.length));

        a.findViewById(R.id.switchButton).performClick();
        // Until the goods page replaces the car page, row 0 has no goodsName view, so the wait
        // also checks which page is showing.
        waitFor(() -> rows(list) > 0 && row(list, 0).findViewById(R.id.goodsName) != null);
        assertEquals(1, rows(list));
        View goods = row(list, 0);
        assertEquals("电子元件", text(goods, R.id.goodsName));
        assertEquals("送达上海市浦东新区", text(goods, R.id.fromTo));
        assertEquals("总量: 30.0吨", text(goods, R.id.weight));
    }

    @Test
    public void bannerTapOpensItsUrl() throws Exception {
        GuestActivity a = open();
        a.findViewById(R.id.viewPager).performClick();
        WebErpActivity w = next(WebErpActivity.class);
        // web() finds the page's WebView by searching the decor view's tree.
        WebView web = web(w.getWindow().getDecorView());
        assertEquals("http://www.appvendor.example/news/1.html", Shadows.shadowOf(web).getLastLoadedUrl());
        // a link that no installed app takes leaves the page as it is
        app().checkActivities(true);
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1");
        // back from paying, the page it opened comes again with the result
        w.callBack(0);
        assertEquals("http://www.appvendor.example/news/1.html&resultCode=0", Shadows.shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void adClosesAfterTimeLifePlusOneSecond() throws Exception {
        Robolectric.buildActivity(GuestActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog ad = ShadowDialog.getLatestDialog();
        // The close label counts down from 4. The dialog still shows after 3 s and is gone after
        // 4.2 s.
        assertEquals("关闭 4", text(ad.getWindow().getDecorView(), R.id.tv_ad_close));
        pump(3000);
        assertTrue(ad.isShowing());
        pump(1200);
        assertFalse(ad.isShowing());
    }

    @Test
    public void guestTapsLeadToRegisterOrLogin() throws Exception {
        GuestActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.leftImg).getVisibility());
        ListView list = (ListView) a.findViewById(R.id.list);
        // Position 1 is clicked, as the list counts its header; for a guest, the tap leads to
        // choosing a role to register.
        list.performItemClick(row(list, 0), 1, 0);
        next(RegisterChooseRoleActivity.class);
        a.findViewById(R.id.register).performClick();
        next(RegisterChooseRoleActivity.class);
        // Register and the row were tapped without a pause, so login goes through press, which
        // waits out the double-tap guard.
        press(a.findViewById(R.id.login));
        next(LoginActivity.class);
    }

    @Test
    public void loggedInUserGetsHotlinePromptAndBackButton() throws Exception {
        login(SHIPPER);
        waitFor(() -> app().getNextStartedActivity() != null);
        GuestActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.bottom).getVisibility());
        ListView list = (ListView) a.findViewById(R.id.list);
        // For a logged-in user, a row tap opens a call prompt instead of starting a screen.
        list.performItemClick(row(list, 0), 1, 0);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("拨通萌点通客服", text(prompt.getWindow().getDecorView(), R.id.tv_title));
        assertTrue(app().getNextStartedActivity() == null);
        // leftImg, hidden for a guest, closes the screen for a logged-in user.
        a.findViewById(R.id.leftImg).performClick();
        assertTrue(a.isFinishing());
    }

    private static GuestActivity open() throws Exception {
        GuestActivity a = Robolectric.buildActivity(GuestActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list);
        // The ad arrives after the list, and a test that taps too early could have the dialog come
        // up on top of it.
        waitFor(() -> rows(list) > 0 && ShadowDialog.getLatestDialog() != null); // 列表和广告都到了
        return a;
    }

    private static int rows(ListView list) {
        // This assumes the list has a header, so its adapter is the wrapper.
        return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static View row(ListView list, int k) {
        return list.getAdapter().getView(k + list.getHeaderViewsCount(), null, list);
    }

    private static WebView web(View v) {
        if (v instanceof WebView) return (WebView) v;
        // The search is depth-first and returns the first WebView found; it gives null if there is
        // none.
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            WebView w = web(((ViewGroup) v).getChildAt(k));
            if (w != null) return w;
        }
        return null;
    }
}
