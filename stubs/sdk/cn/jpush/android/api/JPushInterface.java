// Stand-in for the JPush SDK's JPushInterface (no registry serves it): the members and constants the app uses.
// The push service itself is not rebuilt; the phone stand-in delivers a notification with these actions and extras.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";

    /** No push service here: the device has no registration id. */
    public static String getRegistrationID(Context context) {
        return "";
    }

    /**
     * Empty here, unlike the real JPush init, which starts the push service.
     */
    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
