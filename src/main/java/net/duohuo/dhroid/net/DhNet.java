/*
 * Sends HTTP requests with HttpURLConnection on a ThreadWorker thread and hands the outcome to a
 * NetTask on the main thread. Each execute or upload copies the url, method, params, headers and
 * files, and makes a new Call current, so later edits do not affect a running request. The worker
 * sends the request, stores the body in result, runs doInBackground, then posts onCode and doInUI.
 * Failures post onError with a framework code instead. The Call's done and cancelled flags are
 * checked on the main thread before each callback.
 */
package net.duohuo.dhroid.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvavio.wuliu.tools.Tools;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.thread.ThreadWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * HTTP 请求。GET 的参数放在地址后, 其他方法以表单提交, 上传为 multipart(每个文件一个 part,
 * part 名为 addFile 的 name)。请求在后台线程执行, 结果回到主线程的 NetTask。
 * 值为 null 的参数不发送。同一个 DhNet 可以反复执行, cancel 只取消最近一次。
 */
public class DhNet {

    /**
     * Framework codes for no network, an IO failure and a cancel. They are put into Response.code
     * and are not HTTP statuses.
     */
    private static final int CODE_NO_NET = 1811;
    private static final int CODE_NET_ERR = 1813;
    private static final int CODE_CANCELLED = 1814;

    private String url;
    private String method = "GET";
    /**
     * Insertion order is kept, so parameters are sent in the order they were added.
     */
    private Map<String, Object> params = new LinkedHashMap<String, Object>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Map<String, File> files = new LinkedHashMap<String, File>();
    /**
     * Written on the worker thread and read by callers.
     */
    private volatile String result;
    /**
     * The most recent Call. Once another run starts, an earlier run of this DhNet can no longer be
     * cancelled.
     */
    private volatile Call current;

    public DhNet() {
    }

    public DhNet(String url) {
        this.url = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public DhNet setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getMethod() {
        return method;
    }

    /**
     * 复制一份参数, 之后的 addParam 写入新的参数表
     */
    public DhNet setParams(Map<String, Object> params) {
        // A null map leaves the parameters empty.
        this.params = new LinkedHashMap<String, Object>();
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public DhNet addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public DhNet addParams(Map<String, Object> params) {
        // Unlike setParams, a null map here throws NullPointerException.
        this.params.putAll(params);
        return this;
    }

    public DhNet removeParam(String key) {
        params.remove(key);
        return this;
    }

    public void clear() {
        params.clear();
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * 同名的文件替换之前的
     */
    public void addFile(String name, File file) {
        // Files are sent only by upload; execute ignores them.
        files.put(name, file);
    }

    public Map<String, File> getFiles() {
        return files;
    }

    /**
     * 最近一次应答的内容
     */
    public String getResult() {
        return result;
    }

    public void execute(NetTask task) {
        start(task, null, false);
    }

    public void execute(NetTask task, int taskId) {
        // A non-null taskId selects the three-argument doInUI.
        start(task, taskId, false);
    }

    public void upload(NetTask task) {
        start(task, null, true);
    }

    /**
     * 取消最近一次未结束的请求: 不再回调它的结果, 改为 onCancelled 和 onError(1814)。
     * 没有进行中的请求时返回 false
     */
    public Boolean cancel(Boolean isInterrupt) {
        // Reads current once, so a request started meanwhile cannot swap the call halfway through.
        final Call call = current;
        if (call == null || call.done || call.cancelled) {
            return false;
        }
        call.cancelled = true;
        // future is still null for a call stopped by the network check or not yet handed to the
        // worker.
        if (call.future != null) {
            call.future.cancel(isInterrupt);
        }
        // Disconnecting makes a blocked read or write on the worker throw IOException. The worker
        // then sees cancelled and reports nothing more.
        if (isInterrupt && call.conn != null) {
            call.conn.disconnect();
        }
        // Runs after cancel returns. Because of the flag set above, any queued deliver or fail for
        // this call returns without calling the task.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                call.task.onCancelled();
                call.task.onError(error(CODE_CANCELLED, "任务已取消"));
            }
        });
        return true;
    }

    private void start(NetTask task, final Integer taskId, final boolean upload) {
        final Call call = new Call(task);
        // Set before the network check, so cancel can reach even a call that is about to fail.
        current = call;
        // With no network, onError gets code 1811 and the worker is never started.
        if (!Tools.checkNetwork(Ioc.getApplication())) {
            call.fail(CODE_NO_NET, "无网络连接");
            return;
        }
        final String url = this.url;
        final String method = this.method;
        // Only the maps are copied; parameter values and File objects are shared.
        final Map<String, Object> params = new LinkedHashMap<String, Object>(this.params);
        final Map<String, String> headers = new HashMap<String, String>(this.headers);
        final Map<String, File> files = new LinkedHashMap<String, File>(this.files);
        call.future = ThreadWorker.execute(new Runnable() {
            @Override
            public void run() {
                Response response = new Response();
                try {
                    String query = encode(params);
                    boolean get = "GET".equals(method);
                    // A url that already contains ? gets &query, otherwise ?query. For example, a
                    // url ending in ?a=1 with b=2 ends in ?a=1&b=2. An empty query leaves the url
                    // unchanged.
                    String to = get && query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url;
                    HttpURLConnection conn = (HttpURLConnection) new URL(to).openConnection();
                    // Published so cancel can disconnect it.
                    call.conn = conn;
                    // 15 s to connect and 30 s for each read, in milliseconds.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    try {
                        conn.setRequestMethod(method);
                    } catch (ProtocolException e) {
                        // 不支持 PATCH 的实现上用 POST 并说明原方法
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("X-HTTP-Method-Override", method);
                    }
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        if (header.getValue() != null) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // Upload always writes multipart. With GET, the parameters also go into the
                    // url above.
                    if (upload) {
                        writeMultipart(call, conn, params, files);
                    } else if (!get) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(query.getBytes("UTF-8"));
                        out.close();
                    }
                    int state = conn.getResponseCode();
                    // A status of 400 or more reads the error stream, and read turns a null stream
                    // into "". An HTTP error therefore reaches onCode and doInUI like a success,
                    // with its status passed to setResult.
                    InputStream in = state < 400 ? conn.getInputStream() : conn.getErrorStream();
                    response.setResult(state, read(in));
                    conn.disconnect();
                } catch (IOException e) {
                    // After a cancel the IOException is expected and dropped. Otherwise a warning
                    // is logged and onError gets 1813.
                    if (!call.cancelled) {
                        Log.w("DhNet", url + ": " + e);
                        call.fail(CODE_NET_ERR, "网络出错");
                    }
                    return;
                }
                // Stored even when the call was cancelled meanwhile, so getResult returns this
                // body.
                result = response.result;
                try {
                    // Runs on the worker thread. A RuntimeException here is logged, and delivery
                    // continues.
                    call.task.doInBackground(response);
                } catch (RuntimeException e) {
                    Log.e("DhNet", "doInBackground", e);
                }
                if (upload) {
                    // Progress responses carry uploading true, so the final response is marked
                    // false to tell it apart.
                    response.addBundle("uploading", false);
                }
                call.deliver(response, taskId, true);
            }
        });
    }

    private static void writeMultipart(Call call, HttpURLConnection conn, Map<String, Object> params,
                                       Map<String, File> files) throws IOException {
        // The boundary comes from the current time in milliseconds and is not checked against the
        // content.
        String boundary = "----DhNet" + System.currentTimeMillis();
        List<byte[]> heads = new ArrayList<byte[]>();
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        // Each non-null parameter becomes a text part holding its String.valueOf value. The text
        // parts are buffered in memory so their size is known for the fixed length.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null) {
                fields.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                        + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
            }
        }
        long total = 0;
        long length = fields.size();
        // length adds up the text parts, each file head and the CRLF after each file, and total
        // adds up the file sizes. For example, 120 bytes of text, a 150-byte head and a 1000-byte
        // file give 120+150+2+1000, plus the closing line.
        for (Map.Entry<String, File> file : files.entrySet()) {
            // A name with no known type is sent as application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getValue().getName());
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getValue().getName() + "\"\r\nContent-Type: "
                    + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8");
            heads.add(head);
            total += file.getValue().length();
            length += head.length + 2;
        }
        byte[] end = ("--" + boundary + "--\r\n").getBytes("UTF-8");
        conn.setDoOutput(true);
        // The declared size is fixed here, so files must keep their size until they are sent.
        conn.setFixedLengthStreamingMode(length + total + end.length);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        fields.writeTo(out);
        long sent = 0;
        int percent = -1;
        byte[] buf = new byte[8192];
        int i = 0;
        // The values come in the same LinkedHashMap order as the heads list.
        for (File file : files.values()) {
            out.write(heads.get(i++));
            InputStream in = new FileInputStream(file);
            try {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    sent += n;
                    // 每变化1%报告一次进度
                    if (sent * 100 / total != percent) {
                        percent = (int) (sent * 100 / total);
                        Response progress = new Response();
                        progress.addBundle("uploading", true);
                        progress.addBundle("length", sent);
                        progress.addBundle("total", total);
                        call.deliver(progress, null, false);
                    }
                }
            } finally {
                in.close();
            }
            // The CRLF counted as +2 above.
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(end);
        out.close();
    }

    private static String encode(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null) {
                // Example: {a: "x y", b: null, c: 3} gives a=x+y&c=3.
                sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Buffers the whole body in memory and decodes it as UTF-8 whatever charset the response
     * declares.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * 框架产生的错误, result 为 {"code":code}, msg 为提示文字
     */
    private static Response error(int code, String msg) {
        Response response = new Response();
        response.code = code;
        response.msg = msg;
        // For example, code 1811 gives the result {"code":1811}.
        response.result = "{\"code\":" + code + "}";
        return response;
    }

    /**
     * 一次执行; 回调都在主线程, 取消后不再回调结果
     */
    private static class Call {
        final NetTask task;
        /**
         * Written from the worker, from cancel and from the main thread.
         */
        volatile boolean cancelled;
        volatile boolean done;
        volatile Future<?> future;
        volatile HttpURLConnection conn;

        Call(NetTask task) {
            this.task = task;
        }

        /**
         * Progress responses (last false) call only doInUI and leave done unset. The last response
         * sets done before onCode, so any later outcome for this call is ignored.
         */
        void deliver(final Response response, final Integer taskId, final boolean last) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the post runs, not when it was queued, so a cancel in between
                    // drops the response.
                    if (cancelled || done) {
                        return;
                    }
                    if (last) {
                        done = true;
                        task.onCode(response);
                    }
                    if (taskId != null) {
                        // Progress posts from writeMultipart always pass a null taskId.
                        task.doInUI(response, null, taskId);
                    } else {
                        task.doInUI(response, null);
                    }
                }
            });
        }

        void fail(final int code, final String msg) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Skipped when the call was already cancelled or finished.
                    if (!cancelled && !done) {
                        done = true;
                        task.onError(error(code, msg));
                    }
                }
            });
        }
    }
}
