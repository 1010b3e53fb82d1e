// Backend stand-in for tests and the start (not the real server): HTTP/HTTPS servers, routing, state and shared helpers.
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final Gson gson = new GsonBuilder().serializeNulls().create();
    static final String IMAGE_URL = "http://image.freight.example/uploads/";
    static final String[] UNITS = {"", "吨", "车", "方", "个", "个", "个"};
    /** 数据表: users, contacts, cars, fleet, stores, members, routes, images, orders, offers, messages, finances, plans, comments, feedbacks, payments */
    static final Map<String, List<JsonObject>> db = new HashMap<>();
    static final Map<String, Integer> seq = new HashMap<>();
    static final Map<String, Integer> sessions = new HashMap<>();
    static final Map<String, String> codes = new HashMap<>();
    static final Map<String, String> lastSms = new HashMap<>();
    static final Map<Integer, byte[]> files = new HashMap<>();
    static JsonObject sys;
    static byte[] png;
    private static final List<Object[]> routes = new ArrayList<>();
    private static final Random random = new Random();
    private static final String[] TABLES = {"users", "contacts", "cars", "fleet", "stores", "members", "routes",
            "images", "orders", "offers", "messages", "finances"};
    // Tests may load this class in more than one class loader (Robolectric sandboxes); the copy that
    // started the servers registers its hooks with the platform MBean server and the others call them there.
    private static final String MBEAN = "stub:type=Backend";

    public interface Control {
        void reset();

        String sms(String mobile);
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final class Refuse extends RuntimeException {
        final int status;

        Refuse(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("[stub] backend stand-in on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    private static InetAddress lo;

    public static synchronized void start() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(MBEAN);
            if (mbs.isRegistered(name)) return;
            Accounts.routes();
            Fleet.routes();
            Waybills.routes();
            load();
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-http");
                t.setDaemon(true);
                return t;
            });
            lo = InetAddress.getByName(System.getProperty("stub.addr", "127.0.0.1"));
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
            http.createContext("/", Backend::handle);
            http.setExecutor(pool);
            http.start();
            relay(new ServerSocket(80, 50, lo), http.getAddress().getPort());
            String ks = System.getProperty("stub.keystore");
            if (ks == null) {
                System.out.println("[stub] no -Dstub.keystore: https off");
            } else {
                HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl(ks)));
                https.createContext("/", Backend::handle);
                https.setExecutor(pool);
                https.start();
            }
            mbs.registerMBean(new StandardMBean(new Control() {
                public void reset() {
                    load();
                }

                public String sms(String mobile) {
                    synchronized (Backend.class) {
                        return lastSms.get(mobile);
                    }
                }
            }, Control.class), name);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    /** 按数据文件重置全部状态 */
    public static void reset() {
        call("reset", null);
    }

    /** 最近一次发给该手机号的短信验证码 */
    public static String sms(String mobile) {
        return (String) call("sms", mobile);
    }

    private static Object call(String op, String arg) {
        start();
        try {
            return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(MBEAN), op,
                    arg == null ? null : new Object[]{arg}, arg == null ? null : new String[]{String.class.getName()});
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void load() {
        JsonObject seed;
        try (Reader in = new InputStreamReader(new FileInputStream(new File(System.getProperty("stub.data"), "seed.json")),
                StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("stub.data", e);
        }
        dates(seed);
        db.clear();
        seq.clear();
        sessions.clear();
        codes.clear();
        lastSms.clear();
        files.clear();
        sys = seed;
        png = Base64.getDecoder().decode(s(seed, "png"));
        for (String table : TABLES) {
            for (JsonElement e : seed.getAsJsonArray(table)) {
                t(table).add(e.getAsJsonObject());
                seq.put(table, Math.max(id(e.getAsJsonObject()), seq.containsKey(table) ? seq.get(table) : 0));
            }
        }
        for (JsonObject o : t("orders")) {
            o.add("consignee", Fleet.contact(find("contacts", i(o, "consigneeId"))));
            o.add("pickupContact", Fleet.contact(find("contacts", i(o, "pickupContactId"))));
            if (i(o, "carId") > 0) o.add("car", Fleet.car(find("cars", i(o, "carId")), 0));
        }
    }

    /** 数据文件里 "+1 08:00" / "-3 10:00:00" 形式的时间是相对今天的天数 */
    private static void dates(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) dates(x);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                JsonElement v = x.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().matches("[+-]\\d+ .*")) {
                    String[] p = v.getAsString().split(" ", 2);
                    x.setValue(new JsonPrimitive(fmt("yyyy-MM-dd", now() + Long.parseLong(p[0]) * 86400000L) + " " + p[1]));
                } else {
                    dates(v);
                }
            }
        }
    }

    private static SSLContext ssl(String file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // JDK's HttpServer refuses request targets starting with "//" (the app's GET //storeMembers), so port 80
    // is a relay that turns such a request line into absolute form; the server closes each connection after
    // one exchange, so only first lines need looking at.
    private static void relay(final ServerSocket ss, final int target) {
        daemon(() -> {
            while (true) {
                try {
                    final Socket c = ss.accept();
                    daemon(() -> pipe(c, target));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void pipe(Socket client, int target) {
        try (Socket s = new Socket(lo, target); Socket c = client) {
            final InputStream in = c.getInputStream();
            final OutputStream up = s.getOutputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                line.write(b);
                if (b == '\n') break;
            }
            String first = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
            up.write(first.replaceFirst("^(\\S+) //", "$1 http://stub//").getBytes(StandardCharsets.ISO_8859_1));
            daemon(() -> copy(in, up));
            copy(s.getInputStream(), c.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-relay");
        t.setDaemon(true);
        t.start();
    }

    static void on(String spec, Handler h) {
        String[] mp = spec.split(" ", 2);
        routes.add(new Object[]{mp[0], Pattern.compile(Pattern.quote(mp[1]).replace("{}", "\\E([^/]+)\\Q")), h});
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] out;
        try {
            Req r = new Req(ex);
            Object data = null;
            boolean found = false;
            synchronized (Backend.class) {
                for (Object[] rt : routes) {
                    Matcher m = ((Pattern) rt[1]).matcher(r.path);
                    if (rt[0].equals(r.method) && m.matches()) {
                        for (int k = 1; k <= m.groupCount(); k++) r.v.add(m.group(k));
                        data = ((Handler) rt[2]).handle(r);
                        found = true;
                        break;
                    }
                }
            }
            if (!found) throw new Refuse(404, "接口不存在: " + r.method + " " + r.path);
            if (data instanceof byte[]) {
                out = (byte[]) data;
                type = "application/octet-stream";
            } else {
                JsonObject body = obj("code", 200, "success", true, "msg", "");
                body.add("data", data == null ? null : data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
                out = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = e instanceof Refuse ? ((Refuse) e).status : 500;
            if (status == 500) e.printStackTrace();
            String msg = e instanceof Refuse ? e.getMessage() : "服务器错误: " + e;
            JsonObject body = obj("code", status, "success", false, "msg", msg, "error", msg);
            body.add("data", null);
            out = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** 一次请求: 参数来自查询串、表单或 multipart, 文件按部件名 */
    static final class Req {
        final String method, path;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final List<String> v = new ArrayList<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            form(ex.getRequestURI().getRawQuery());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(ex.getRequestBody(), body);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/")) {
                multipart(body.toByteArray(), ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
            } else {
                form(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
            System.out.println("[stub] " + method + " " + ex.getRequestHeaders().getFirst("Host") + path + " " + p
                    + (files.isEmpty() ? "" : " files=" + files.keySet()));
        }

        private void form(String s) throws IOException {
            if (s == null) return;
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }

        private void multipart(byte[] b, String boundary) {
            byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(b, mark, 0);
            while (pos >= 0 && pos + mark.length + 2 <= b.length && b[pos + mark.length] != '-') {
                int start = pos + mark.length + 2;
                int next = indexOf(b, mark, start);
                int head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || head < 0) break;
                String h = new String(b, start, head - start, StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h);
                byte[] content = Arrays.copyOfRange(b, head + 4, next - 2);
                if (m.find()) {
                    if (h.contains("filename=")) files.put(m.group(1), content);
                    else p.put(m.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        String s(String k) {
            String x = p.get(k);
            return x == null || x.equals("null") ? "" : x.trim();
        }

        String need(String k, String msg) {
            if (s(k).isEmpty()) throw no(msg);
            return s(k);
        }

        int i(String k) {
            return (int) d(k);
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int id(int n) {
            try {
                return Integer.parseInt(v.get(n));
            } catch (NumberFormatException e) {
                throw no("参数错误");
            }
        }

        /** 按 token 认出的当前用户 */
        JsonObject me() {
            Integer id = sessions.get(s("token"));
            if (id == null) throw new Refuse(401, "登录已失效，请重新登录");
            return find("users", id);
        }

        /** 分页: page 从 1 起, 每页 limit 条 (默认 10) */
        JsonObject page(List<JsonObject> all) {
            int size = i("limit") > 0 ? i("limit") : 10, from = (Math.max(1, i("page")) - 1) * size;
            JsonArray a = new JsonArray();
            for (int k = from; k < Math.min(all.size(), from + size); k++) a.add(all.get(k));
            return obj("list", a);
        }
    }

    private static int indexOf(byte[] b, byte[] x, int from) {
        outer:
        for (int k = from; k <= b.length - x.length; k++) {
            for (int j = 0; j < x.length; j++) if (b[k + j] != x[j]) continue outer;
            return k;
        }
        return -1;
    }

    static Refuse no(String msg) {
        return new Refuse(400, msg);
    }

    static List<JsonObject> t(String table) {
        return db.computeIfAbsent(table, k -> new ArrayList<>());
    }

    static JsonObject find(String table, int id) {
        for (JsonObject o : t(table)) if (id(o) == id) return o;
        return null;
    }

    static JsonObject get(String table, int id, String msg) {
        JsonObject o = find(table, id);
        if (o == null) throw no(msg);
        return o;
    }

    static JsonObject insert(String table, JsonObject o) {
        int id = (seq.containsKey(table) ? seq.get(table) : 0) + 1;
        seq.put(table, id);
        o.addProperty("id", id);
        t(table).add(o);
        return o;
    }

    /** 表中满足条件的记录, 新的在前 */
    static List<JsonObject> newest(String table, Predicate<JsonObject> p) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : t(table)) if (p.test(o)) l.add(o);
        Collections.reverse(l);
        return l;
    }

    static JsonObject obj(Object... kv) {
        return with(new JsonObject(), kv);
    }

    static JsonObject with(JsonObject o, Object... kv) {
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            if (v instanceof JsonElement) o.add((String) kv[k], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[k], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[k], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[k], v.toString());
        }
        return o;
    }

    static int id(JsonObject o) {
        return i(o, "id");
    }

    static int i(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static double d(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonObject json(String s) {
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (RuntimeException e) {
            throw no("参数格式错误");
        }
    }

    static long now() {
        return new Date().getTime();
    }

    static String fmt(String pattern, long ms) {
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    static String time() {
        return fmt("yyyy-MM-dd HH:mm:ss", now());
    }

    static long ms(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** 发短信: 6 位随机码, 记在状态里并打印到日志 */
    static String sendSms(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        lastSms.put(mobile, code);
        System.out.println("[sms] " + mobile + " " + code);
        return code;
    }

    static JsonObject byMobile(String mobile) {
        for (JsonObject u : t("users")) if (s(u, "mobile").equals(mobile)) return u;
        return null;
    }

    static JsonObject image(int id) {
        JsonObject img = find("images", id);
        if (img == null) return obj("id", 0);
        String url = IMAGE_URL + id;
        return obj("id", id, "img", url, "url", url, "original", url, "thumb_l", url, "thumb_m", url, "thumb_s", url,
                "thumb_b", url, "flag", img.get("flag"));
    }

    /** 运单上显示的人: UserInfoBean */
    static JsonObject info(int userId) {
        JsonObject u = find("users", userId);
        if (u == null) return null;
        return obj("id", userId, "name", s(u, "name"), "mobile", s(u, "mobile"), "companyName", s(u, "companyName"),
                "company", s(u, "companyName"), "idNumber", s(u, "idNumber"), "location", u.get("location"),
                "avatar", image(i(u, "avatarId")));
    }

    static String nameOf(JsonObject u) {
        return i(u, "userType") == 3 && !s(u, "companyName").isEmpty() ? s(u, "companyName") : s(u, "name");
    }

    /** 给用户写一条消息, page/id 决定点开后去哪 */
    static void message(int userId, String title, String content, int orderId, String page) {
        if (userId <= 0) return;
        insert("messages", obj("userId", userId, "isRead", 0, "title", title, "content", content, "createTime", time(),
                "extras", page == null ? null : obj("id", orderId, "page", page)));
    }

    static void finance(int userId, String title, String content) {
        insert("finances", obj("userId", userId, "isRead", 0, "title", title, "content", content, "createTime", time()));
    }
}
