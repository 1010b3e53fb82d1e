// The phone stand-in (the start): runs the app under Robolectric the way a phone does - its Application,
// the manifest's launcher activity, then every activity the app starts - with the backend stand-in up,
// prints the screen after each step and takes typed commands (stubs/phone.sh, README "The start").
// It only drives views, lifecycle, looper and clock, and the device's parts (camera and gallery, GPS, services);
// the app's own classes do the rest.
package stub.phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContentUris;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.torvavio.wuliu.widget.wheelview.WheelView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Phone {
    private static final String RECEIVER = "com.torvavio.wuliu.service.JPushReceiver";
    private static final int MAX_ITEMS = 10;
    /** A view a command names: ID or "TEXT" (its shown text or hint), [N] for the Nth match from 0, then the rest. */
    private static final Pattern VIEW = Pattern.compile("(\"([^\"]*)\"|[^\\s\\[]+)(?:\\[(\\d+)\\])?\\s*(.*)");

    /** An activity of the back stack and what the phone still owes it. */
    private static class Rec {
        ActivityController<? extends Activity> ctl;
        Activity act;
        Intent intent;
        Rec caller;
        int requestCode;
        boolean resumed, stopped, gone;
        Intent newIntent;
        Runnable result;
    }

    /** A mistake in a command: reported, the session goes on. */
    private static class Oops extends RuntimeException {
        Oops(String msg) {
            super(msg);
        }
    }

    private final List<Rec> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private PrintStream out;
    private Application app;
    private Intent launch;
    private int toastsSeen, notificationId, startId;
    /** Where the phone is (locate), and the clock's time of its last GPS fix. */
    private Location position;
    private long lastFix;

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Phone.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        stub.Backend.start();
        app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // a phone whose user allowed what the app asks for
        PackageInfo pi = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (pi.requestedPermissions != null) {
            // Every permission the manifest asks for is granted before the app starts, so, unlike
            // a real phone, no runtime prompt appears and the app's code for a denied permission
            // never runs.
            shadowOf(app).grantPermissions(pi.requestedPermissions);
        }
        launch = pm.getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("the manifest has no MAIN/LAUNCHER activity");
        }
        String script = System.getProperty("phone.script");
        BufferedReader in = new BufferedReader(new InputStreamReader(
                script != null ? new FileInputStream(script) : System.in, StandardCharsets.UTF_8));
        try {
            out.println("> start " + app.getClass().getName() + ", " + launch.getComponent().getClassName());
            start(launch, -1);
            run(1000);
            show();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                out.println("> " + line);
                try {
                    if (!command(line)) {
                        break;
                    }
                } catch (Oops e) {
                    out.println("! " + e.getMessage());
                }
            }
        } catch (Throwable t) {
            out.println("!! the app crashed: " + t);
            throw t;
        }
    }

    private boolean command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String c = w[0];
        Matcher v = VIEW.matcher(w.length > 1 ? line.substring(c.length()).trim() : "");
        boolean named = v.matches();
        if (c.equals("quit")) {
            return false;
        } else if (c.equals("show")) {
            show();
            return true;
        } else if (c.equals("wait") && w.length > 1) {
            run((long) (number(w[1]) * 1000));
        } else if (c.equals("back")) {
            back();
            run(500);
        } else if (c.equals("tap") && named) {
            tap(v);
            run(500);
        } else if (c.equals("type") && named) {
            type(v, v.group(4));
            run(500);
        } else if (c.equals("item") && named && !v.group(4).isEmpty()) {
            item(v, (int) number(v.group(4)));
            run(500);
        } else if (c.equals("scroll") && named && !v.group(4).isEmpty()) {
            scroll(v, (int) number(v.group(4)));
            run(500);
        } else if (c.equals("push") && w.length > 1) {
            push(line.substring(4).trim());
            run(500);
        } else if (c.equals("locate") && w.length > 2) {
            locate(number(w[1]), number(w[2]));
            run(1000);
        } else if (c.equals("relaunch")) {
            relaunch();
            run(1000);
        } else {
            throw new Oops("commands: tap VIEW | type VIEW TEXT | item LIST N | scroll VIEW N | back | wait SECONDS"
                    + " | locate LAT LNG | relaunch | push JSON | show | quit   (VIEW: ID or \"TEXT\", then [N] for the Nth)");
        }
        show();
        return true;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Oops("not a number: " + s);
        }
    }

    // ---- clock, looper and the back stack

    /** Lets ms of the clock pass in 50 ms steps, idling the main looper, with short real sleeps for other threads. */
    private void run(long ms) throws InterruptedException {
        // Each 50 ms step of the clock gives other threads only a 20 ms real sleep, so "wait 10"
        // lets worker threads sleep about 4 s of real time while the app's clock moves 10 s,
        // unlike a phone, where both move together.
        for (long t = 0; ; t += 50) {
            if (position != null && SystemClock.elapsedRealtime() - lastFix >= 1000) {
                fix();
            }
            shadowMainLooper().idle();
            follow();
            frame();
            if (t >= ms) {
                break;
            }
            Thread.sleep(20);
            shadowMainLooper().idleFor(Duration.ofMillis(50));
        }
    }

    /** The screen's frame: the scrolls under way move on (a pager settling on its page), as drawing makes them. */
    private void frame() {
        Rec top = top();
        if (top != null) {
            for (View root : windows(top.act)) {
                computeScroll(root);
            }
        }
    }

    private static void computeScroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                computeScroll(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** Starts the activities the app asked for, closes the finished ones, resumes the top one. */
    private void follow() {
        boolean changed;
        do {
            changed = false;
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
                start(next.intent, next.requestCode);
                changed = true;
            }
            changed |= services();
            List<Rec> closing = new ArrayList<>();
            for (int i = stack.size() - 1; i >= 0; i--) {
                Rec r = stack.get(i);
                if (r.gone || r.act.isFinishing()) {
                    stack.remove(i);
                    if (r.resumed) {
                        r.ctl.pause();
                        r.resumed = false;
                    }
                    if (r.requestCode >= 0 && stack.contains(r.caller)) {
                        final Rec r1 = r;
                        final ShadowActivity s = shadowOf(r.act);
                        final int code = s.getResultCode();
                        final Intent data = s.getResultIntent();
                        r.caller.result = new Runnable() {
                            public void run() {
                                shadowOf(r1.caller.act).receiveResult(r1.intent, code, data);
                            }
                        };
                    }
                    closing.add(r);
                }
            }
            Rec top = top();
            if (top != null && !top.resumed) {
                if (top.stopped) {
                    top.ctl.restart();
                    top.stopped = false;
                }
                if (top.newIntent != null) {
                    top.ctl.newIntent(top.newIntent);
                    top.newIntent = null;
                }
                if (top.result != null) {
                    top.result.run();
                    top.result = null;
                }
                top.ctl.resume().windowFocusChanged(true);
                top.resumed = true;
                changed = true;
            }
            for (Rec r : closing) {
                if (!r.stopped) {
                    r.ctl.stop();
                }
                r.ctl.destroy();
                changed = true;
            }
            if (changed) {
                shadowMainLooper().idle();
            }
        } while (changed);
    }

    private Rec top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Does what the system does with a startActivity: resolve, honour the launch flags and mode, create. */
    private void start(Intent intent, int requestCode) {
        Rec top = top();
        String pkg = app.getPackageName();
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        ActivityInfo info = ri == null ? null : ri.activityInfo;
        if (info == null || !pkg.equals(info.packageName)) {
            if (intent.getComponent() != null && pkg.equals(intent.getComponent().getPackageName())) {
                throw new ActivityNotFoundException("not declared in the manifest: " + intent.getComponent().getClassName());
            }
            out.println("  (leaves the app: " + intent + ")");
            // Unlike Android, the caller is neither paused nor stopped while the other app would
            // be on screen, and the result reaches it at once while it stays resumed; an intent
            // without a request code only prints a line and changes nothing.
            if (requestCode >= 0 && top != null) {
                Intent answer = answer(intent);
                shadowOf(top.act).receiveResult(intent, answer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
            }
            return;
        }
        int flags = intent.getFlags();
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        // singleInstance is handled here like singleTask on the one back stack, whereas Android
        // gives a singleInstance activity a task of its own.
        boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        // Only NEW_TASK together with CLEAR_TASK changes anything here: NEW_TASK alone, or a task
        // affinity, starts no separate task as Android would, so the new activity simply goes on
        // top of the one stack.
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Rec r : stack) {
                r.gone = true;
            }
        }
        Rec same = null;
        for (int i = stack.size() - 1; i >= 0 && same == null; i--) {
            if (!stack.get(i).gone && stack.get(i).act.getClass().getName().equals(info.name)) {
                same = stack.get(i);
            }
        }
        if (same != null && (clearTop || singleTask || (singleTop && same == top))) {
            for (int i = stack.size() - 1; stack.get(i) != same; i--) {
                stack.get(i).gone = true;
            }
            if (singleTop || singleTask) {
                // the existing one gets the intent through onNewIntent
                if (same.resumed) {
                    same.ctl.pause();
                    same.resumed = false;
                }
                same.newIntent = intent;
                return;
            }
            same.gone = true;
        }
        if (top != null && top.resumed) {
            top.ctl.pause();
            top.resumed = false;
        }
        Rec n = new Rec();
        n.intent = intent;
        n.requestCode = requestCode;
        n.caller = top;
        try {
            n.ctl = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new ActivityNotFoundException("no class " + info.name);
        }
        n.act = n.ctl.get();
        stack.add(n);
        n.ctl.setup().windowFocusChanged(true);
        n.resumed = true;
        if (top != null && !top.gone && !top.act.isFinishing()) {
            top.ctl.saveInstanceState(new Bundle()).stop();
            top.stopped = true;
        }
    }

    /** The phone's camera and gallery: a small photo in "data", the gallery's one picture; other intents are cancelled. */
    private Intent answer(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        boolean images = (intent.getType() != null && intent.getType().startsWith("image/"))
                || (data != null && data.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            out.println("  (the camera takes a photo)");
            // The camera ignores EXTRA_OUTPUT: a real camera app writes its photo to that URI, but
            // here the answer is always a 160x120 bitmap in the "data" extra and nothing is
            // written.
            return new Intent().putExtra("data", picture());
        } else if ((Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) && images) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            final byte[] bytes = jpeg.toByteArray();
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            out.println("  (the gallery gives its picture " + uri + ")");
            return new Intent().setData(uri);
        }
        return null;
    }

    private static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(90, 140, 200));
        return b;
    }

    /** Runs the services the app starts, as Android does: created once, a start command each time, destroyed on stop. */
    private boolean services() {
        boolean changed = false;
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = serviceName(i);
            ServiceController<? extends Service> s = services.get(name);
            if (s == null) {
                try {
                    s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    out.println("  (no service " + name + ")");
                    continue;
                }
                services.put(name, s);
                out.println("  (service " + name + " runs)");
            }
            // One startId counter serves every service, so the ids a service sees can skip
            // numbers, while Android counts start ids for each service separately; the flags
            // passed are always 0.
            s.withIntent(i).startCommand(0, ++startId);
            changed = true;
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            // stopService destroys the service at once even if a client is still bound to it,
            // whereas Android keeps a bound service alive until it is unbound.
            ServiceController<? extends Service> s = services.remove(serviceName(i));
            if (s != null) {
                s.destroy();
                out.println("  (service " + serviceName(i) + " stopped)");
                changed = true;
            }
        }
        return changed;
    }

    private String serviceName(Intent i) {
        ResolveInfo ri = app.getPackageManager().resolveService(i, 0);
        return ri != null && ri.serviceInfo != null ? ri.serviceInfo.name : i.getComponent().getClassName();
    }

    /** The user leaves the app and opens it again: every activity closes, the app's stored data stays. */
    private void relaunch() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Rec r = stack.remove(i);
            if (r.resumed) {
                r.ctl.pause();
            }
            if (!r.stopped) {
                r.ctl.stop();
            }
            r.ctl.destroy();
        }
        shadowMainLooper().idle();
        start(launch, -1);
    }

    /** The phone is at lat, lng from now on: GPS fixes come once a second of the clock. */
    private void locate(double lat, double lng) {
        position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(lat);
        position.setLongitude(lng);
        position.setAccuracy(5);
        lastFix = -1000; // the first fix comes at once
    }

    private void fix() {
        Location l = new Location(position);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        lastFix = SystemClock.elapsedRealtime();
    }

    // ---- windows and views

    /** The shown windows of the activity: its own, then its dialogs and popups, bottom to top. */
    private List<View> windows(Activity act) {
        List<View> ws = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown() && activityOf(ownerOf(root)) == act) {
                ws.add(root);
            }
        }
        View decor = act.getWindow().peekDecorView();
        if (decor != null && ws.remove(decor)) {
            ws.add(0, decor);
        }
        return ws;
    }

    /** The Activity, Dialog or PopupWindow a window belongs to. */
    private Object ownerOf(View root) {
        for (Rec r : stack) {
            if (r.act.getWindow().peekDecorView() == root) {
                return r.act;
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow() != null && d.getWindow().peekDecorView() == root) {
                return d;
            }
        }
        if (root.getClass().getName().endsWith("PopupWindow$PopupDecorView")) {
            return ReflectionHelpers.getField(root, "this$0");
        }
        return root;
    }

    private static Activity activityOf(Object o) {
        Context c = o instanceof Activity ? (Activity) o
                : o instanceof Dialog ? ((Dialog) o).getContext()
                : o instanceof PopupWindow ? ((PopupWindow) o).getContentView().getContext()
                : ((View) o).getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    private static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            Resources res = v.getResources();
            String name = res.getResourceEntryName(id);
            return "android".equals(res.getResourcePackageName(id)) ? "android:" + name : name;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** A ViewPager's pages out of its window are not on the screen. */
    private static boolean offPage(ViewGroup g, View child) {
        return g instanceof ViewPager && g.getWidth() > 0
                && (child.getRight() <= g.getScrollX() || child.getLeft() >= g.getScrollX() + g.getWidth());
    }

    /** The view a command names (VIEW), its Nth match counting the top-most windows first: dialogs, popups, the activity. */
    private View find(Matcher sel) {
        List<View> found = new ArrayList<>();
        Rec top = top();
        if (top != null) {
            List<View> ws = windows(top.act);
            for (int i = ws.size() - 1; i >= 0; i--) {
                find(ws.get(i), sel.group(2) == null ? sel.group(1) : null, sel.group(2), found);
            }
        }
        int n = sel.group(3) == null ? 0 : Integer.parseInt(sel.group(3));
        if (n >= found.size()) {
            throw new Oops("no view " + sel.group(1) + (n > 0 ? "[" + n + "]" : "") + " on the screen"
                    + (found.isEmpty() ? "" : " (" + found.size() + " of them)"));
        }
        return found.get(n);
    }

    /** The views of that id name, or with that text or hint, in the order of the screen. */
    private static void find(View v, String name, String text, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (name != null ? name.equals(idName(v)) : v instanceof TextView
                && (text.equals(((TextView) v).getText().toString()) || text.equals(String.valueOf(((TextView) v).getHint())))) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (!offPage(g, g.getChildAt(i))) {
                    find(g.getChildAt(i), name, text, found);
                }
            }
        }
    }

    // ---- commands

    /** A tap reaches the view, or the nearest clickable one around it; a tap in a list row picks the row. */
    private void tap(Matcher sel) {
        View v = find(sel);
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            pick(list, list.getPositionForView(v), v);
        } else if (!v.isClickable()) {
            out.println("  (not clickable: nothing happens)");
        } else if (!v.isEnabled()) {
            out.println("  (disabled: nothing happens)");
        } else {
            // The click comes through performClick alone: no touch events are dispatched, so the
            // OnTouchListeners and pressed states that a real finger triggers never run.
            v.performClick();
        }
    }

    private void type(Matcher sel, String text) {
        View v = find(sel);
        if (!(v instanceof TextView) || !v.onCheckIsTextEditor()) {
            throw new Oops(sel.group(1) + " is not a text field");
        }
        if (!v.isEnabled()) {
            out.println("  (disabled: nothing happens)");
            return;
        }
        // The whole text is set in one setText call, so text watchers see a single change and no
        // key events or IME actions reach the field, unlike typing on a keyboard.
        v.requestFocus();
        ((TextView) v).setText(text);
    }

    private void item(Matcher sel, int pos) {
        String name = sel.group(1);
        View v = find(sel);
        AdapterView<?> list = v instanceof AdapterView ? (AdapterView<?>) v : firstList(v);
        if (list == null) {
            throw new Oops(name + " holds no list");
        }
        if (pos < 0 || list.getAdapter() == null || pos >= list.getAdapter().getCount()) {
            throw new Oops(name + " has no item " + pos);
        }
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        // A row that is not on screen is still picked, through a fresh view from the adapter that
        // is attached to no list; on a phone the user would have to scroll it into view first.
        pick(list, pos, row != null ? row : list.getAdapter().getView(pos, null, list));
    }

    private void pick(AdapterView<?> list, int pos, View row) {
        Adapter a = list.getAdapter();
        if (!list.isEnabled() || (a instanceof ListAdapter && !((ListAdapter) a).isEnabled(pos))) {
            out.println("  (disabled: nothing happens)");
        } else if (list instanceof AbsSpinner) {
            list.setSelection(pos);
        } else if (row.hasOnClickListeners()) {
            // the adapter's row takes its own taps
            row.performClick();
        } else {
            list.performItemClick(row, pos, a.getItemId(pos));
        }
    }

    private static AdapterView<?> firstList(View v) {
        if (v instanceof AdapterView) {
            return (AdapterView<?>) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> l = firstList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** A finger's scroll: a pager to page N, a list until row N is on screen, a wheel to item N. */
    private void scroll(Matcher sel, int n) {
        String name = sel.group(1);
        View v = find(sel);
        AdapterView<?> list = v instanceof AdapterView ? (AdapterView<?>) v : firstList(v);
        if (v instanceof ViewPager) {
            ViewPager pager = (ViewPager) v;
            if (n < 0 || pager.getAdapter() == null || n >= pager.getAdapter().getCount()) {
                throw new Oops(name + " has no page " + n);
            }
            // a finger swipes page by page, so each page on the way is selected
            while (pager.getCurrentItem() != n) {
                // Pages change through setCurrentItem without a smooth scroll and without touch
                // events, so the pager never sees the drag a user's swipe would make.
                pager.setCurrentItem(pager.getCurrentItem() + (n > pager.getCurrentItem() ? 1 : -1), false);
            }
        } else if (v instanceof WheelView) {
            turn((WheelView) v, n);
        } else if (list instanceof AbsListView) {
            AbsListView l = (AbsListView) list;
            if (n < 0 || n >= l.getCount()) {
                throw new Oops(name + " has no row " + n);
            }
            if (n < l.getFirstVisiblePosition() || n > l.getLastVisiblePosition()) {
                // The list jumps with setSelection and its scroll-state changes are reported
                // through reflection; no touch or fling events are sent as they would be from a
                // real finger.
                scrollState(l, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                l.setSelection(n);
                // laid out now, so its scroll listeners hear the new rows, as on a phone
                l.measure(View.MeasureSpec.makeMeasureSpec(l.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(l.getHeight(), View.MeasureSpec.EXACTLY));
                l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
                scrollState(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        } else {
            throw new Oops(name + " does not scroll");
        }
    }

    private static void scrollState(AbsListView l, int state) {
        ReflectionHelpers.callInstanceMethod(AbsListView.class, l, "reportScrollStateChange", ClassParameter.from(int.class, state));
    }

    /** A finger on the wheel moves one item's height for each item, then lifts. */
    private static void turn(WheelView w, int n) {
        long down = SystemClock.uptimeMillis(), t = down;
        float x = w.getWidth() / 2f, y = w.getHeight() / 2f;
        w.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, y, 0));
        int h = w.getChildCount() > 0 ? w.getChildAt(0).getHeight() : 0;
        for (int k = Math.abs(n - w.getCurrentItem()); k > 0 && h > 0; k--) {
            y += n > w.getCurrentItem() ? -h : h;
            w.dispatchTouchEvent(MotionEvent.obtain(down, t += 50, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        w.dispatchTouchEvent(MotionEvent.obtain(down, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        if (w.getCurrentItem() != n) {
            throw new Oops("the wheel stops at item " + w.getCurrentItem());
        }
    }

    /** The back key goes to the top-most window that takes keys: a dialog, a focusable popup, or the activity. */
    private void back() {
        Rec top = top();
        if (top == null) {
            throw new Oops("the app is closed");
        }
        List<View> ws = windows(top.act);
        View target = top.act.getWindow().getDecorView();
        for (int i = ws.size() - 1; i >= 0; i--) {
            Object o = ownerOf(ws.get(i));
            if (o instanceof Dialog || o instanceof Activity || (o instanceof PopupWindow && ((PopupWindow) o).isFocusable())) {
                target = ws.get(i);
                break;
            }
        }
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The user opens a JPush notification: JPush broadcasts it to the app's receiver. */
    private void push(String json) {
        Intent i = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
        i.setClassName(app.getPackageName(), RECEIVER);
        i.putExtra(JPushInterface.EXTRA_EXTRA, json);
        i.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, ++notificationId);
        if (!shadowOf(app).hasReceiverForIntent(i)) {
            out.println("  (no receiver: the manifest declares no " + RECEIVER + " for " + i.getAction() + ")");
        }
        app.sendBroadcast(i);
    }

    // ---- the screen

    private void show() {
        Rec top = top();
        if (top == null) {
            out.println("== (no activity: the app is closed)");
        } else {
            StringBuilder sb = new StringBuilder("== " + top.act.getClass().getName());
            for (int i = stack.size() - 2; i >= 0; i--) {
                sb.append(i == stack.size() - 2 ? "   (below: " : " < ").append(stack.get(i).act.getClass().getSimpleName());
            }
            out.println(stack.size() > 1 ? sb + ")" : sb);
            for (View root : windows(top.act)) {
                if (root != top.act.getWindow().peekDecorView()) {
                    Object o = ownerOf(root);
                    out.println("-- " + (o instanceof Dialog ? "dialog " : o instanceof PopupWindow ? "popup " : "window ")
                            + typeName(o));
                }
                print(root);
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast t = toasts.get(toastsSeen);
            String text = ReflectionHelpers.getField(Shadow.extract(t), "text");
            out.println("toast \"" + (text == null && t.getView() != null ? texts(t.getView(), new StringBuilder()) : text) + "\"");
        }
    }

    private void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = idName(v);
        if (v instanceof AdapterView) {
            // the rows on the screen; a list not laid out yet shows its first ones
            AdapterView<?> list = (AdapterView<?>) v;
            Adapter a = list.getAdapter();
            int n = a == null ? 0 : a.getCount();
            int first = list.getChildCount() > 0 ? list.getFirstVisiblePosition() : 0;
            int end = list.getChildCount() > 0 ? first + list.getChildCount() : Math.min(n, MAX_ITEMS);
            out.println(line(v, name) + "  (" + n + " items" + (n > 0 ? ", " + first + "-" + (end - 1) + " on screen)" : ")"));
            for (int p = first; p < end; p++) {
                View row = list.getChildCount() > 0 ? list.getChildAt(p - first) : a.getView(p, null, list);
                out.println("    " + p + ":" + texts(row, new StringBuilder()));
            }
            return;
        }
        boolean frame = name != null && name.startsWith("android:") && v instanceof ViewGroup;
        if ((name != null && !frame) || v instanceof Checkable
                || (v instanceof TextView && (((TextView) v).length() > 0 || ((TextView) v).getHint() != null))) {
            out.println(line(v, name));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (!offPage(g, g.getChildAt(i))) {
                    print(g.getChildAt(i));
                }
            }
        }
    }

    /** id  Type  "text"  [checked] [disabled] */
    private static String line(View v, String name) {
        StringBuilder sb = new StringBuilder(name == null ? "-" : name).append("  ").append(typeName(v));
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.length() > 0) {
                sb.append("  \"").append(t.getText()).append('"');
            } else if (t.getHint() != null) {
                sb.append("  \"\" (hint \"").append(t.getHint()).append("\")");
            }
        }
        if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
            ViewPager p = (ViewPager) v;
            sb.append("  (page ").append(p.getCurrentItem()).append(" of ").append(p.getAdapter().getCount()).append(')');
        } else if (v instanceof WheelView) {
            sb.append("  (item ").append(((WheelView) v).getCurrentItem()).append(')');
        }
        if (v instanceof Checkable && ((Checkable) v).isChecked()) {
            sb.append("  [checked]");
        }
        if (!v.isEnabled()) {
            sb.append("  [disabled]");
        }
        return sb.toString();
    }

    /** The texts in a list row or toast: id="text" or "text", [checked] for checked boxes. */
    private static StringBuilder texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return sb;
        }
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            String name = idName(v);
            sb.append(' ').append(name == null ? "" : name + "=").append('"').append(((TextView) v).getText()).append('"');
        }
        if (v instanceof Checkable && ((Checkable) v).isChecked()) {
            sb.append(" [checked]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
        return sb;
    }

    private static String typeName(Object o) {
        String n = o.getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }
}
