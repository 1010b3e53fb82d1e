/*
 * Adjusts an Activity's status bar. From Lollipop on, setStatusBar lets the layout extend under a
 * white or transparent bar and chooses whether the first content child pads for it. From
 * Marshmallow on, setStatusTextColor switches only the light-status-bar flag. On older versions
 * both setters return without changes. getStatusBarHeight reads the system dimension and works
 * with or without a Context.
 */
package com.torvavio.wuliu.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 沉浸式状态栏
 */
public class StatusColorUtils {

    /**
     * 内容延伸到状态栏下
     *
     * @param fitsStatusBar 内容是否留出状态栏的高度
     * @param whiteBar      状态栏为白色, 否则透明
     */
    public static void setStatusBar(Activity activity, boolean fitsStatusBar, boolean whiteBar) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // The translucent flag is cleared because it draws a system scrim instead of the chosen
        // color. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(whiteBar ? Color.WHITE : Color.TRANSPARENT);
        // Replaces all system UI visibility flags, including a light-status-bar flag set earlier.
        // Call setStatusTextColor after this method, not before.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // The first child of android.R.id.content is the Activity's own layout root; it is null
        // before setContentView, and then only the window flags change.
        View content = ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        if (content != null) {
            content.setFitsSystemWindows(fitsStatusBar);
        }
    }

    /**
     * 状态栏文字颜色
     *
     * @param dark true深色文字(浅色背景), false浅色文字
     */
    public static void setStatusTextColor(boolean dark, Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // Reads the current flags and changes only the light bit, so the layout flags set by
        // setStatusBar are kept.
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * 状态栏高度; context可为null(在onCreate之前调用时), 此时用系统资源
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context == null ? Resources.getSystem() : context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension is not found, and the height is then 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
