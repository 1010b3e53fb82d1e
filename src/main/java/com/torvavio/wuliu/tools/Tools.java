/*
 * Static helpers used across the app: emptiness tests, toasts and logging, and Activity starts
 * that put a title or extras into the Intent. Others cover image loader options, call and SMS
 * intents, request parameters with the stored token, date and wheel helpers, click throttling,
 * network state and ID number checks. Several helpers use App.instance or the Ioc-provided
 * UserPerference, so the application must be set up first. The only shared mutable state is
 * lastClickTime, used by isFastClick.
 */
package com.torvavio.wuliu.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavio.wuliu.App;
import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.TimeBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.ui.setting.LoginActivity;
import com.torvavio.wuliu.widget.wheelview.WheelView;
import com.torvavio.wuliu.widget.wheelview.adapter.NumericWheelAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.duohuo.dhroid.ioc.Ioc;

/**
 * 常用工具
 */
public final class Tools {

    private static final String TAG = "MDT";

    private Tools() {
    }

    /**
     * null, 空白文字, 没有文字的TextView/EditText, 空集合和数字0都算空
     */
    public static boolean isNotEmpty(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof TextView) {
            return ((TextView) obj).getText().toString().trim().length() > 0;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().length() > 0;
        }
        if (obj instanceof Number) {
            // doubleValue makes 0, 0L and 0.0 all count as empty, while NaN counts as not empty
            // because NaN != 0 is true.
            return ((Number) obj).doubleValue() != 0;
        }
        if (obj instanceof Collection) {
            return !((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return !((Map<?, ?>) obj).isEmpty();
        }
        // Any other non-null object counts as not empty; for example, an empty array new int[0]
        // returns true.
        return true;
    }

    public static boolean isEmpty(Object obj) {
        return !isNotEmpty(obj);
    }

    public static void toast(String msg) {
        // Uses the application context, so no Activity is needed, but it must be called on a
        // thread with a Looper, normally the main thread.
        Toast.makeText(App.instance, msg, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logNull() {
        Log.e(TAG, "null");
    }

    public static void logNotNull() {
        Log.e(TAG, "not null");
    }

    public static void startActivity(Activity from, Class<?> cls) {
        from.startActivity(new Intent(from, cls));
    }

    /**
     * 标题由BaseActivity从"titleId"读取
     */
    public static void startActivity(Activity from, Class<?> cls, int titleId) {
        Intent intent = new Intent(from, cls);
        intent.putExtra("titleId", titleId);
        from.startActivity(intent);
    }

    public static void startActivity(Activity from, Class<?> cls, String title) {
        Intent intent = new Intent(from, cls);
        intent.putExtra("title", title);
        from.startActivity(intent);
    }

    public static void startActivity(Activity from, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(from, cls);
        intent.putExtras(extras);
        from.startActivity(intent);
    }

    public static void startActivityForResult(Activity from, Class<?> cls, int titleId, int requestCode) {
        Intent intent = new Intent(from, cls);
        intent.putExtra("titleId", titleId);
        from.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(Activity from, Class<?> cls, int requestCode, Bundle extras) {
        // Only reorders the arguments for the overload below, which is the one that builds the
        // Intent.
        startActivityForResult(from, cls, extras, requestCode);
    }

    public static void startActivityForResult(Activity from, Class<?> cls, Bundle extras, int requestCode) {
        Intent intent = new Intent(from, cls);
        intent.putExtras(extras);
        from.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(Activity from, Class<?> cls, Bundle extras) {
        // Uses request code 0.
        startActivityForResult(from, cls, extras, 0);
    }

    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token is used, so the view must be attached to a window or nothing is
        // hidden.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * 每个图片位置固定的拍照/选图保存路径
     */
    public static String getPhotoPath(int index) {
        // For example, index 3 gives photo/photo_3.jpg in the same directory as PhotoUtil's
        // cache_N.jpg files.
        return new File(PhotoUtil.getPhotoDir(), "photo_" + index + ".jpg").getPath();
    }

    public static DisplayImageOptions getOptions() {
        return getOptions(R.drawable.launcher_pre);
    }

    public static DisplayImageOptions getOptions(int defaultRes) {
        // One drawable is used for loading, empty URI and failure, and results are cached both in
        // memory and on disk.
        return new DisplayImageOptions.Builder().showImageOnLoading(defaultRes)
                .showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * 头像: 加载时保留原图, 没有图片时显示默认头像
     */
    public static DisplayImageOptions getOptionsWithNoLoading() {
        return new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.launcher)
                .showImageOnFail(R.drawable.launcher).cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * 拨打电话, 调用前需已获得CALL_PHONE权限
     */
    public static void callPhone(Context context, String phone) {
        // ACTION_CALL dials at once without showing the dialer for confirmation.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        context.startActivity(intent);
    }

    public static void sendMsg(Context context, String phone, String content) {
        // The smsto: URI opens a messaging app with the number and body filled in; the user still
        // sends it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", content);
        context.startActivity(intent);
    }

    /**
     * 请求参数: 参数的副本加上登录用户的token
     */
    public static Map<String, Object> getEncryptParams(Map<String, Object> params) {
        // A new map is built so the caller's map is left unchanged. Null params give a map holding
        // only the token, and a null token leaves the "token" key out.
        Map<String, Object> map = new HashMap<String, Object>();
        if (params != null) {
            map.putAll(params);
        }
        String token = Ioc.get(UserPerference.class).getToken();
        if (token != null) {
            map.put("token", token);
        }
        return map;
    }

    /**
     * 以省内存的方式读取大图
     */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and drops transparency.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeStream(context.getResources().openRawResource(resId), null, opt);
    }

    /**
     * 某年某月的天数, month从1开始
     */
    public static int getDaysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() removes the current time fields. Setting day 1 keeps a short month from rolling
        // over, and month - 1 converts to Calendar's 0-based months. For example, month 2 of a
        // leap year gives 29.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 完整地址去掉开头的短地址 (省市区街道) 后的详细部分; 不以短地址开头时为整个完整地址
     */
    public static String detailAddress(String fullAddress, String shortAddress) {
        // For example, full "CityA RoadB 1" with short "CityA " gives "RoadB 1". An empty short
        // address returns the full address, and a null argument throws.
        return fullAddress.startsWith(shortAddress) ? fullAddress.substring(shortAddress.length()) : fullAddress;
    }

    /**
     * 是否是数字, 如 "12", "1.5", ".5"; 单独的小数点或其他文字不是
     */
    public static boolean isNumber(String text) {
        // The whole string must match: "12." and ".5" pass, while "-1", "1e5", "." and "" fail.
        return text.matches("\\d+\\.?\\d*|\\.\\d+");
    }

    /**
     * 日期滚轮的日跟随 bean 的年月: 取该月天数, 超出月末的日改为月末; 返回新的日适配器
     */
    public static NumericWheelAdapter fitDayWheel(Context context, WheelView day, TimeBean bean) {
        // year, month and day are parsed as ints, so non-numeric bean fields throw
        // NumberFormatException.
        NumericWheelAdapter dAdapter = new NumericWheelAdapter(context, 1, getDaysInMonth(Integer.parseInt(bean.year), Integer.parseInt(bean.month)));
        dAdapter.setLabel("日");
        day.setViewAdapter(dAdapter);
        day.setCurrentItem(Integer.parseInt(bean.day) - 1);
        // bean.day is read back from the item the wheel now shows, so the bean matches the wheel
        // after the month length changes.
        bean.day = dAdapter.getItemText(day.getCurrentItem()).toString();
        return dAdapter;
    }

    /**
     * 退出登录并回到登录页; NEW_TASK让LoginActivity关闭其他页面
     */
    public static void reLogin() {
        // The user is logged out before the login page starts. NEW_TASK is also required because
        // App.instance is not an Activity context.
        Ioc.get(UserPerference.class).logOut();
        Intent intent = new Intent(App.instance, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.instance.startActivity(intent);
    }

    /**
     * time与上次显示的时间相隔days天以上时显示日期, 时间格式 yyyy-MM-dd HH:mm:ss
     */
    public static boolean isShowTime(String time, String lastTime, int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        try {
            // Only the first 10 characters, yyyy-MM-dd, are compared, so the time of day is
            // ignored, and rounding absorbs an hour lost or gained at a clock change. A time on
            // day 1 and one on day 3 give 2 whatever the hours are. Text that cannot be parsed
            // returns true, and strings shorter than 10 characters throw in substring.
            long diff = format.parse(time.substring(0, 10)).getTime() - format.parse(lastTime.substring(0, 10)).getTime();
            return Math.round(Math.abs(diff) / (24 * 60 * 60 * 1000.0)) >= days;
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * 去掉中文字符
     */
    public static String stringFilter(String str) {
        // The range U+4E00-U+9FA5 covers common CJK ideographs; Chinese punctuation lies outside
        // it and is kept.
        return str.replaceAll("[\\u4e00-\\u9fa5]", "");
    }

    /**
     * 只保留中文字符
     */
    public static String stringFilterOnlyChinese(String str) {
        return str.replaceAll("[^\\u4e00-\\u9fa5]", "");
    }

    private static long lastClickTime;

    /**
     * Rejected calls do not move lastClickTime, so taps at 0, 300, 600, 900 and 1200 ms are
     * accepted at 0, 600 and 1200. The timer is shared by every caller in the process.
     */
    public synchronized static boolean isFastClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 400) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and that case gives
        // false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The valid first two digits of an ID number; this list is checked, not derived.
     */
    private static final List<String> AREA_CODES = Arrays.asList("11", "12", "13", "14", "15", "21", "22", "23",
            "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53",
            "54", "61", "62", "63", "64", "65", "71", "81", "82", "91");
    /**
     * One weight for each of the 17 body digits. ID_CHECK_CODES is indexed by the weighted sum %
     * 11 to get the expected last character; for example, remainder 2 expects 'X'.
     */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CODES = "10X98765432";

    /**
     * 身份证校验(15位或18位): 有效时返回"该身份证有效！", 否则返回错误说明
     */
    public static String IDCardValidate(String id) {
        // A null id throws here.
        if (id.length() != 15 && id.length() != 18) {
            return "身份证号码长度应该为15位或18位。";
        }
        // 15位号码补全年份后与18位号码的前17位格式相同
        String body = id.length() == 18 ? id.substring(0, 17) : id.substring(0, 6) + "19" + id.substring(6);
        if (!body.matches("\\d{17}")) {
            return "身份证15位号码都应为数字 ; 18位号码除最后一位外，都应为数字。";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Non-lenient parsing makes impossible dates such as month 13 or day 32 throw
        // ParseException instead of rolling over.
        format.setLenient(false);
        try {
            Date birthday = format.parse(body.substring(6, 14));
            // substring(6, 10) is the birth year. The checks run in order (length, digits,
            // birthday, area, check digit), and the first failure's message is returned.
            if (birthday.after(new Date()) || Integer.parseInt(body.substring(6, 10)) < 1900) {
                return "身份证生日不在有效范围。";
            }
        } catch (ParseException e) {
            return "身份证生日无效。";
        }
        if (!AREA_CODES.contains(body.substring(0, 2))) {
            return "身份证地区编码错误。";
        }
        if (id.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (body.charAt(i) - '0') * ID_WEIGHTS[i];
            }
            // toUpperCase lets a lowercase 'x' pass as the check character.
            if (Character.toUpperCase(id.charAt(17)) != ID_CHECK_CODES.charAt(sum % 11)) {
                return "身份证无效，不是合法的身份证号码。";
            }
        }
        return "该身份证有效！";
    }
}
