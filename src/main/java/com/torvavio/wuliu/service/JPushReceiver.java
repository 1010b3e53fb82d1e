/*
 * Receives push broadcasts from the JPush SDK. When the user opens a notification, it starts the
 * screen named by the "page" field of the JSON sent with it. onReceive passes that JSON and the
 * intent to dealReceive, which picks the target Activity, and then logs every extra. Any exception
 * on this path is caught and logged in onReceive, so it does not propagate out of the receiver.
 */
package com.torvavio.wuliu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.ui.postgoods.PostGoodsActivity;
import com.torvavio.wuliu.ui.setting.LoginActivity;
import com.torvavio.wuliu.ui.waybill.WaybillOperationActivity;

import net.duohuo.dhroid.ioc.Ioc;

import org.json.JSONObject;

/**
 * 极光推送
 */
public class JPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing bundle or malformed JSON throws here or in dealReceive and ends in the
            // catch below. The log on the next line is then skipped, because it runs after
            // dealReceive.
            Bundle bundle = intent.getExtras();
            dealReceive(bundle.getString(JPushInterface.EXTRA_EXTRA), context, intent);
            Log.e("JPush", "onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
        } catch (Exception e) {
            Tools.log("极光推送异常:"+e.toString());
        }
    }

    /**
     * 处理点击之后
     *
     * @param extra
     * @throws Exception
     */
    public void dealReceive(String extra, Context context, Intent intent) throws Exception {
        // A null or empty extra means there is nothing to route, and nothing is done.
        if (!Tools.isEmpty(extra)) {
            Bundle bundle = new Bundle();
            JSONObject jsonObject = new JSONObject(extra);
            // optString returns an empty string when "page" is absent, and that case falls through
            // to the home branch.
            String page = jsonObject.optString("page");

            // Only the opened action navigates. A received notification reaches the empty branch
            // below, and nothing is started.
            if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {

                if (page.equals("order")) {//运单详情
                    Intent openIntent = new Intent(context, WaybillOperationActivity.class);
                    // NEW_TASK is needed because a receiver's context is not an Activity.
                    // CLEAR_TOP removes screens above an existing instance of the target.
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Example: the extra {"page":"order","id":42} opens WaybillOperationActivity
                    // with id 42. optInt gives 0 when id is missing.
                    bundle.putInt("id", jsonObject.optInt("id"));
                    bundle.putString("title", "运单操作");
                    openIntent.putExtras(bundle);
                    context.startActivity(openIntent);
                } else if (page.equals("inputOrder")) {//货主--发货
                    Intent openIntent = new Intent(context, PostGoodsActivity.class);
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(openIntent);
                } else if (page.equals("quoteList")) {//竞价列表
                    Intent openIntent = new Intent(context, VListActivity.class);
                    Bundle extras = new Bundle();
                    // The list screen learns which title to show from a string resource id.
                    extras.putInt("titleId", R.string.list_offer);
                    openIntent.putExtras(extras);
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(openIntent);
                } else if (page.equals("orderReceipt")) {//司机--传回单
                    // Same target and extras as the "order" branch.
                    Intent openIntent = new Intent(context, WaybillOperationActivity.class);
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    bundle.putInt("id", jsonObject.optInt("id"));
                    bundle.putString("title", "运单操作");
                    openIntent.putExtras(bundle);
                    context.startActivity(openIntent);
                } else { //首页
                    Intent openIntent = null;
                    UserPerference userPerference = Ioc.get(UserPerference.class);
                    // Unknown pages open the main screen for a logged-in user and the login screen
                    // otherwise.
                    if (userPerference.isLogin()) {
                        openIntent = new Intent(context, MainActivity.class);
                    }else{
                        openIntent = new Intent(context, LoginActivity.class);
                    }

                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(openIntent);
                }
            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

            }
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // The notification id is stored as an int, so it is read with getInt; all other keys
            // are read as strings.
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }
}
