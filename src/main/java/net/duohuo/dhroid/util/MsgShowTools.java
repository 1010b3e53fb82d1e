/*
 * Shows short toasts, skipping empty text, and writes debug and error log lines.
 */
package net.duohuo.dhroid.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import net.duohuo.dhroid.ioc.Ioc;

public class MsgShowTools {

    /**
     * 空消息不弹出
     */
    public static void toast(Context context, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 使用全局的 Application 弹出
     */
    public static void toast(String msg) {
        // The Application context lets callers without an Activity at hand show a toast.
        toast(Ioc.getApplication(), msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void eAndReport(Exception e) {
        // Logs at error level under tag dhroid with the full stack trace.
        Log.e("dhroid", e.toString(), e);
    }
}
