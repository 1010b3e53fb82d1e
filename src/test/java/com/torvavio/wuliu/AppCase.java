package com.torvavio.wuliu;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.DataCacheManager;
import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.WelcomeActivity;
import com.torvavio.wuliu.ui.setting.LoginActivity;
import com.torvavio.wuliu.widget.SlideScreen;

import net.duohuo.dhroid.adapter.INetAdapter;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stub.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Runs the app under Robolectric against the backend stand-in, freshly seeded for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    /**
     * Order matters: the backend is running and reseeded before any screen asks it for data. The
     * settings objects are dropped before a test reads them, and the clock is moved before
     * anything starts locating.
     */
    @Before
    public void freshState() throws Exception {
        Backend.start();
        // Every test begins from the same seed data, so counts such as the ten seeded cars hold
        // whatever ran earlier in the JVM.
        Backend.reset();
        // the dhroid container keeps its singletons across tests in one JVM: drop the stored settings and user
        Field f = IocContainer.class.getDeclaredField("instances");
        // Only keys that are Perference classes are removed, such as UserPerference; other
        // container singletons stay. The next get builds a new instance rather than reusing one
        // left by an earlier test.
        f.setAccessible(true);
        ((Map<?, ?>) f.get(IocContainer.getShare())).keySet().removeIf(c -> Perference.class.isAssignableFrom((Class<?>) c));
        // the screens ignore a tap within 400 ms (wall clock) of the last one, whatever test made it
        Thread.sleep(450);
        // the clock starts past the one the location SDK kept, before a screen starts locating
        if (SystemClock.elapsedRealtime() < clock) ShadowSystemClock.advanceBy(Duration.ofMillis(clock - SystemClock.elapsedRealtime()));
    }

    /** Lets answers still on their way land in the test that asked for them, not in the next one. */
    @After
    public void drain() throws Exception {
        // 300 ms of app time runs as 30 steps of 10 ms, each with a 5 ms real sleep.
        pump(300);
    }

    /** Idles the main looper, advancing the clock, while the backend answers, until done holds (15 s at most). */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline uses the wall clock, not app time, since pump moves app time about twice as
        // fast as real time.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump(50);
        }
    }

    /** Lets ms of app time pass on the main looper, with the backend's threads running meanwhile. */
    protected static void pump(long ms) throws InterruptedException {
        // Time passes in 10 ms steps, so ms is rounded up to a multiple of 10: pump(15) gives 20
        // ms. Zero or a negative ms does nothing.
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The real sleep lets backend and worker threads post their answers to the looper
            // between steps.
            Thread.sleep(5);
        }
    }

    /** Builds the activity the app started last, as the phone would. */
    protected static <T extends Activity> T next(Class<T> expected) {
        return started(expected).get();
    }

    /** Builds the activity the app started last, as the phone would; gives its controller. */
    protected static <T extends Activity> ActivityController<T> started(Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // built once. An intent left pending by an earlier step makes this assert fail.
        Intent intent = app().getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup();
    }

    protected static ShadowApplication app() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static void waitToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The popup shown last, which must still show. */
    protected static View popup() {
        PopupWindow p = app().getLatestPopupWindow();
        // The last popup may be an older, already dismissed one, so it must still be showing for a
        // lookup to mean anything.
        assertTrue(p.isShowing());
        return p.getContentView();
    }

    /** Taps the row of a form, types into the input dialog it opens and confirms. */
    protected static void input(Activity a, int row, String text) throws Exception {
        press(a.findViewById(row));
        // press waits out the click guard first; otherwise the tap is ignored and the latest
        // dialog is a stale one.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edt_input)).setText(text);
        d.findViewById(R.id.btn_ok).performClick();
    }

    /** Taps a photo slot, takes the camera in the choice it pops up; the camera gives back a picture. */
    protected static void photo(Activity a, View slot) {
        slot.performClick();
        popup().findViewById(R.id.camera).performClick();
        Intent camera = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The result carries a small bitmap under "data", which is how ACTION_IMAGE_CAPTURE
        // returns a picture when no output file is given.
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        Shadows.shadowOf(a).receiveResult(camera, Activity.RESULT_OK, data);
    }

    /** The adapter behind a screen's list (R.id.list), without the list's header and footer views. */
    protected static ListAdapter adapter(Activity a) {
        ListAdapter l = ((ListView) a.findViewById(R.id.list)).getAdapter();
        // A list with header or footer views wraps its adapter. Positions in the wrapper are
        // shifted by the header count.
        return l instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) l).getWrappedAdapter() : l;
    }

    /** Waits for the list to load, then lets the click guard pass. */
    protected static <T extends Activity> T settle(T a) throws Exception {
        // Pumping first lets the screen begin its load, so isLoading is not read before the
        // request has started.
        pump(100);
        waitFor(() -> !((INetAdapter) adapter(a)).isLoading());
        rest();
        return a;
    }

    /** Waits for row k of a screen's list, and gives its view. */
    protected static View row(Activity a, int k) throws Exception {
        waitFor(() -> adapter(a) != null && adapter(a).getCount() > k);
        // With a null convertView a fresh row is built on each call. The row is not attached to
        // the list.
        return adapter(a).getView(k, null, (ListView) a.findViewById(R.id.list));
    }

    /** Taps row k of a screen's list. */
    protected static void tapRow(Activity a, int k) throws Exception {
        ListView lv = a.findViewById(R.id.list);
        View v = row(a, k);
        // performItemClick takes a position in the wrapping adapter: row 0 under one header is
        // position 1.
        int pos = k + lv.getHeaderViewsCount();
        lv.performItemClick(v, pos, lv.getAdapter().getItemId(pos));
    }

    /** Hands the finished screen's result back to the one that started it. */
    protected static void back(Activity from, Activity done) throws Exception {
        waitFor(done::isFinishing);
        // The finished screen's own intent is matched against what from started, so from gets the
        // result under its request code.
        Shadows.shadowOf(from).receiveResult(done.getIntent(), Shadows.shadowOf(done).getResultCode(),
                Shadows.shadowOf(done).getResultIntent());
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
        // Real time, not app time: the click guard counts on the wall clock.
        Thread.sleep(450);
    }

    /**
     * Seeded accounts; all of them log in with the password 123456.
     */
    protected static final String DRIVER = "13800000001", SHIPPER = "13800000002", COMPANY = "13800000003";

    /**
     * Lets the screens' guard against double taps pass: they ignore a tap within 400 ms (wall clock) of the last
     * one, in any screen. The main looper runs meanwhile.
     */
    protected static void rest() throws InterruptedException {
        // 450 ms leaves 50 ms margin over the 400 ms guard.
        long end = System.currentTimeMillis() + 450;
        while (System.currentTimeMillis() < end) pump(10);
    }

    /** Taps at a user's pace, after the click guard. */
    protected static void press(View v) throws InterruptedException {
        rest();
        v.performClick();
    }

    /**
     * Starts the app as a phone does: a first launch as guest (it caches the car dictionaries and the regions),
     * then the user logs in and gets the main screen, with its list loaded and the profile refreshed. The
     * permissions are granted.
     */
    protected static ActivityController<MainActivity> mainScreen(String phone) throws Exception {
        app().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        user().isShowLeadPage = false;
        user().commit();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Both must hold: the dictionaries are cached and the welcome screen has started its next
        // screen. That start is then discarded, so only the login's main screen is pending.
        waitFor(() -> !DataCacheManager.getInstance().getCarTypeList().isEmpty() && app().peekNextStartedActivity() != null);
        app().clearNextStartedActivities();
        login(phone);
        waitFor(() -> app().peekNextStartedActivity() != null);
        ActivityController<MainActivity> main = started(MainActivity.class);
        settle(main.get());
        // tv_point stays empty until the profile answer arrives.
        waitFor(() -> !text(main.get().findViewById(R.id.slideScreen), R.id.tv_point).isEmpty()); // the profile is refreshed
        app().clearNextStartedActivities();
        return main;
    }

    /** Taps an item of the main screen's drawer (which the user's role must show), pulling the drawer out first. */
    protected static void drawer(MainActivity main, int item) throws Exception {
        if (!((SlideScreen) main.findViewById(R.id.slideScreen)).isShowOn()) press(main.findViewById(R.id.setting));
        assertTrue(main.findViewById(item).isShown());
        press(main.findViewById(item));
    }

    /**
     * The location SDK keeps the clock of earlier tests in the JVM; a new fix counts once the clock is past it (a day
     * at least). Each test starts there: a jump later, with a screen already locating, can let its client time out
     * (error 13) before the fix comes.
     */
    private static long clock = 86400000;

    /** The phone reports a GPS fix each second until done. */
    protected static void located(Callable<Boolean> done) throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(30.5928);
            l.setLongitude(114.3055);
            l.setAccuracy(5);
            l.setTime(System.currentTimeMillis());
            // The stamp comes from the shadow clock that freshState advanced, so the fix counts as
            // newer than the one the SDK kept.
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Shadows.shadowOf(lm).simulateLocation(l);
            // One fix per 1000 ms of app time.
            pump(1000);
        }
        // The next test's freshState jumps the clock a minute past this point before anything
        // locates.
        clock = SystemClock.elapsedRealtime() + 60000;
    }

    protected static List<Marker> markers(Activity a) {
        return ((MapView) a.findViewById(R.id.map)).getMap().getMapScreenMarkers();
    }

    /** Logs in through the backend's API; gives the token. */
    protected static String tokenOf(String phone) throws Exception {
        return call("POST", "/users/login", "mobile=" + phone + "&password=123456").getString("token");
    }

    /** The shipper posts an order through the backend's API (plan, confirm code, order); it waits for audit. Gives its id. */
    protected static int shipperPostsOrder(String goods) throws Exception {
        String token = tokenOf(SHIPPER);
        // The same route and weight go to both the plan and the order. The JSON values are
        // URL-encoded, since they contain braces, quotes and Chinese.
        String at = "token=" + token + "&fromLocation=" + enc("{\"provinceId\":440000,\"cityId\":440100,\"fullAddress\":\"广东省广州市\"}")
                + "&toLocation=" + enc("{\"provinceId\":310000,\"cityId\":310100,\"fullAddress\":\"上海市\"}")
                + "&weight=5&priceMethod=2";
        // The plan yields the orderNo. The code request then makes the backend hold an SMS code
        // for the shipper, which Backend.sms reads back for the order.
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
        // Any status but 200 fails here, before the body is read.
        assertEquals(200, c.getResponseCode());
        // The "\\A" delimiter makes the whole stream one token.
        JSONObject body = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        // Gives null when data is JSON null, and also when it is not an object.
        return body.isNull("data") ? null : body.optJSONObject("data");
    }

    protected static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
