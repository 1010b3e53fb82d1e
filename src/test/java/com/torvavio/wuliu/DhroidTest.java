/*
 * Tests the dhroid library parts the app depends on, one at a time: stored preferences, annotation
 * injection into an activity, the database replace, the HTTP client with its response envelope,
 * and the paging adapter when a load fails. The network tests start an HttpServer on a loopback
 * port and wait for the answer through the private call helper. That helper pumps the main looper
 * with waitFor until one of the NetTask callbacks fires. Every test starts from AppCase's fresh
 * state, so no stored user or cached preference object is left over from a previous test.
 */
package com.torvavio.wuliu;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torvavio.wuliu.bean.LocationBean;
import com.torvavio.wuliu.bean.UserBean;
import com.torvavio.wuliu.config.UserPerference;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.wiget.VListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class DhroidTest extends AppCase {

    @Test
    public void perferenceKeepsFieldsUntilLogOut() {
        UserPerference stored = new UserPerference();
        stored.isShowLeadPage = false;
        stored.userBean = new UserBean();
        stored.userBean.token = "t1";
        // commit writes the fields to storage; again is a new object, so its load() reads them
        // back from there.
        stored.commit();

        UserPerference again = new UserPerference();
        again.load();
        assertFalse(again.isShowLeadPage);
        assertEquals("t1", again.getToken());

        // The logout is made on again but checked on a third fresh object, so logOut must change
        // the stored copy, not only again's own fields.
        again.logOut();
        UserPerference third = new UserPerference();
        third.load();
        assertNull(third.userBean);
    }

    /**
     * Small activity with one field for each kind of injection annotation. The feedback layout
     * provides the view with id reMark.
     */
    public static class Probe extends Activity {
        @InjectView(id = R.id.reMark) EditText reMark;
        @InjectExtra(name = "type", def = "10") int type;
        @InjectExtra(name = "id") String id;
        @Inject UserPerference perference;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_feedback);
            // Injection runs after setContentView, so the layout's views already exist when the
            // InjectView field is looked up by id.
            InjectUtil.inject(this);
        }
    }

    @Test
    public void injectFillsViewsExtrasAndSingletons() {
        // The activity is built with no extras, so type takes its declared default of 10, and id,
        // which has no default, stays null. The Inject field must hold the same object that Ioc
        // returns.
        Probe p = Robolectric.buildActivity(Probe.class).setup().get();
        assertSame(p.findViewById(R.id.reMark), p.reMark);
        assertEquals(10, p.type);
        assertNull(p.id);
        assertSame(Ioc.get(UserPerference.class), p.perference);
    }

    @Test
    public void dbReplaceWritesARow() {
        // The row is written through DhDB and read back with plain SQLite, so the test checks the
        // names DhDB uses: the class name as the table and the field names as the columns.
        LocationBean bean = new LocationBean();
        bean.cityId = 440100;
        bean.latitude = 23.1;
        Ioc.get(DhDB.class).replace(bean);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("dhdbname.db").getPath(), null, 0);
        Cursor c = db.rawQuery("SELECT cityId, latitude FROM LocationBean", null);
        c.moveToFirst();
        assertEquals(440100, c.getInt(0));
        // A delta of 0 means the double must come back exactly as it was written.
        assertEquals(23.1, c.getDouble(1), 0);
        c.close();
        db.close();
    }

    @Test
    public void netSendsParamsAndParsesTheEnvelope() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler copies the method, the raw query and the body into a seen field of a success
        // envelope, so the assertions can see what DhNet really sent. The path /bad answers with
        // HTTP 400 and an envelope whose code is also 400.
        server.createContext("/", ex -> {
            Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            // An empty body gives the scanner no token and next() would throw, so hasNext is
            // checked first and "" is used instead.
            String body = in.hasNext() ? in.next() : "";
            String seen = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body;
            boolean bad = ex.getRequestURI().getPath().equals("/bad");
            byte[] out = (bad ? "{\"code\":400,\"msg\":\"不对\",\"data\":null}"
                    : "{\"code\":200,\"msg\":\"\",\"data\":{\"list\":[{\"token\":\"a\"},{\"token\":\"b\"}]},\"seen\":\""
                    + seen + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(bad ? 400 : 200, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page", 2);
            // GET puts the params into the query string and sends an empty body, which is why seen
            // is "GET page=2 " with a trailing space.
            Response get = call(new DhNet(base + "/list").setMethod("GET").setParams(params));
            assertEquals(200, get.state);
            assertEquals("GET page=2 ", new org.json.JSONObject(get.result).getString("seen"));
            // getData returns the envelope's data object as text; each element of its list array
            // becomes one UserBean, in order.
            List<UserBean> list = get.getListFromString(UserBean.class,
                    new org.json.JSONObject(get.getData()).getString("list"));
            assertEquals("b", list.get(1).token);

            // PUT sends the params in the body, form-encoded as UTF-8 with the space as +, and
            // sends no query, so the raw query prints as null. HashMap order is not fixed, so
            // replaceAll moves a leading page=2 to the end. For example, "page=2&name=X" becomes
            // "name=X&page=2", and the check passes in either order.
            params.put("name", "李 明");
            assertEquals("PUT null name=%E6%9D%8E+%E6%98%8E&page=2",
                    new org.json.JSONObject(call(new DhNet(base + "/x").setMethod("PUT").setParams(params)).result)
                            .getString("seen").replaceAll("page=2&(.*)", "$1&page=2"));

            // A non-2xx answer still reaches a callback: state holds the HTTP status and getMsg
            // holds the envelope's msg.
            Response bad = call(new DhNet(base + "/bad").setMethod("POST"));
            assertEquals(400, bad.state);
            assertEquals("不对", bad.getMsg());
        } finally {
            server.stop(0);
        }
        // Nothing listens on loopback port 1, so the connection is refused. The response still
        // arrives, carrying the code the library sets in that case.
        Response refused = call(new DhNet("http://127.0.0.1:1/").setMethod("GET"));
        assertEquals(1813, refused.code);
    }

    @Test
    public void failedFirstPageUnderAHeaderStopsLoadMore() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        VListView vlist = new VListView(a);
        a.setContentView(vlist);
        vlist.addHeader(new TextView(a));
        NetAdapter<UserBean> adapter = new NetAdapter<UserBean>(a, R.layout.item_my_msg, "http://127.0.0.1:1/") {};
        // A one-element array lets the anonymous callback count failures, because a captured local
        // variable cannot be reassigned.
        final int[] failed = new int[1];
        adapter.setCallback(new NetAdapter.ICallback() {
            @Override
            public void onSuccess(Response response, List<?> list, int pageNo) {
            }

            @Override
            public void onFail(Response response, int pageNo) {
                failed[0]++;
            }
        });
        vlist.setAdapter(adapter);
        adapter.setVListView(vlist);
        adapter.refresh();
        waitFor(() -> failed[0] > 0);
        // First visible 0, one visible, one in total: the header is the only row, which is the
        // scroll state where a next page could be requested.
        vlist.onScroll(vlist.getListView(), 0, 1, 1); // the user scrolls the list: its header is all it shows
        // This allows a second of app time for any extra load to start and fail; failed staying at
        // 1 shows that none was started.
        pump(1000);
        assertEquals(1, failed[0]);
        assertEquals(View.VISIBLE, vlist.findViewById(R.id.btn_err).getVisibility());
    }

    /**
     * Runs the request and pumps the looper until doInUI or onError stores the response. Because
     * both paths fill got, failures are returned too, and waitFor stops after 15 s.
     */
    private static Response call(DhNet net) throws Exception {
        final Response[] got = new Response[1];
        net.execute(new NetTask() {
            @Override
            public void doInUI(Response response, Integer transfer) {
                got[0] = response;
            }

            @Override
            public void onError(Response response) {
                got[0] = response;
            }
        });
        waitFor(() -> got[0] != null);
        return got[0];
    }
}
