package com.torvavio.wuliu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.ui.setting.LoginActivity;

import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.util.Perference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stub.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Runs the app under Robolectric against the backend stand-in, freshly seeded for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    @Before
    public void freshState() throws Exception {
        Backend.start();
        Backend.reset();
        // the dhroid container keeps its singletons across tests in one JVM: drop the stored settings and user
        Field f = IocContainer.class.getDeclaredField("instances");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(IocContainer.getShare())).keySet().removeIf(c -> Perference.class.isAssignableFrom((Class<?>) c));
        // the screens ignore a tap within 400 ms (wall clock) of the last one, whatever test made it
        Thread.sleep(450);
    }

    /** Lets answers still on their way land in the test that asked for them, not in the next one. */
    @After
    public void drain() throws Exception {
        pump(300);
    }

    /** Idles the main looper, advancing the clock, while the backend answers, until done holds (15 s at most). */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump(50);
        }
    }

    /** Lets ms of app time pass on the main looper, with the backend's threads running meanwhile. */
    protected static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** Builds the activity the app started last, as the phone would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Class<T> expected) {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static UserPerference user() {
        return IocContainer.getShare().get(UserPerference.class);
    }

    /** Logs in through the login screen; leaves the main screen's start intent pending. */
    protected static void login(String phone) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.userPhone, phone);
        type(a, R.id.passWord, "123456");
        press(a.findViewById(R.id.login));
        waitFor(a::isFinishing); // the profile is fetched, the main screen started
        Thread.sleep(450);
    }

    protected static final String DRIVER = "13800000001", SHIPPER = "13800000002", COMPANY = "13800000003";

    /** Taps at a user's pace: the app ignores a tap within 400 ms (wall clock) of the last one, in any screen. */
    protected static void press(View v) throws InterruptedException {
        Thread.sleep(400);
        v.performClick();
    }

    /** The shipper posts an order through the backend's API (plan, confirm code, order); it waits for audit. Gives its id. */
    protected static int shipperPostsOrder(String goods) throws Exception {
        String token = call("POST", "/users/login", "mobile=" + SHIPPER + "&password=123456").getString("token");
        String at = "token=" + token + "&fromLocation=" + enc("{\"provinceId\":440000,\"cityId\":440100,\"fullAddress\":\"广东省广州市\"}")
                + "&toLocation=" + enc("{\"provinceId\":310000,\"cityId\":310100,\"fullAddress\":\"上海市\"}")
                + "&weight=5&priceMethod=2";
        String no = call("GET", "/orders/plans?" + at, null).getString("orderNo");
        call("POST", "/codes", "token=" + token + "&orderNo=" + no);
        return call("POST", "/orders", at + "&orderNo=" + no + "&code=" + Backend.sms(SHIPPER) + "&goodsName=" + enc(goods)
                + "&goTime=" + enc("2030-01-01 08:00") + "&consigneeId=1&pickupContactId=2").getInt("id");
    }

    protected static JSONObject call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example" + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        assertEquals(200, c.getResponseCode());
        JSONObject body = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        return body.isNull("data") ? null : body.optJSONObject("data");
    }

    protected static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
