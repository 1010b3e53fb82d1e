/*
 * Collects a driver's mobile number, checks its format with StringUtils.isPhoneNum and posts it to
 * the drivers endpoint through BaseActivity's shared params map and postDatas. When the response
 * arrives it toasts success and optionally opens the driver list, then closes itself. The caller
 * chooses that option through start's startDriverList extra, which defaults to false when absent.
 */
package com.torvavio.wuliu.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.tools.StringUtils;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

/**
 * 添加司机
 */
public class AddDriverActivity extends BaseActivity {

    @InjectView(id = R.id.userPhone)
    private EditText userPhone;

    @InjectExtra(name = "startDriverList", def = "false")
    private Boolean startDriverList;

    /**
     * Packs the screen title and the startDriverList flag into extras; the flag is read back into
     * the injected field of the same name.
     */
    public static void start(Activity context, boolean startDriverList) {
        Bundle extra = new Bundle();
        extra.putString("title", "添加司机");
        extra.putBoolean("startDriverList", startDriverList);
        Tools.startActivity(context, AddDriverActivity.class, extra);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_driver);
    }

    //    网络请求
    public void onClick(View v) {
        // A click is ignored whenever isFastClick returns true.
        if (!isFastClick()) {
            if (!StringUtils.isPhoneNum(getText(userPhone))) {
                toast("请输入正确的手机号码");
            } else {
                params.put("mobile", getText(userPhone));
                postDatas("http://api.freight.example/drivers", params);
            }
        }
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        toast("添加司机成功");
        // True only when the launcher asked for it; SListActivity then opens with the driver-list
        // title before this screen finishes.
        if (startDriverList) {
            SListActivity.start(context, R.string.list_driver);
        }
        finish();
    }

    //  友盟统计
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }
}
