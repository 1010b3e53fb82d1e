/*
 * Resolves a color resource through the application context, so callers need no Activity but
 * App.instance must be set.
 */
package com.torvavio.wuliu.tools;

import android.support.v4.content.ContextCompat;

import com.torvavio.wuliu.App;

public class ResourceUtils {

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(App.instance, colorRes);
    }
}
