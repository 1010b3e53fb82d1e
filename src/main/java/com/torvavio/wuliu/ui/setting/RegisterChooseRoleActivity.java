/*
 * Lets the user pick a registration role and opens RegisterActivity with a matching title and role
 * number: 1 for driver, 2 for consignor and 3 for logisticCompany. Picking a role needs the
 * agreement checkbox ticked. The agreement link, login and back actions skip that check.
 */
package com.torvavio.wuliu.ui.setting;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.tools.StatusColorUtils;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.torvavio.wuliu.ui.ProtocolActivity;
import com.umeng.analytics.MobclickAgent;

import net.duohuo.dhroid.ioc.annotation.InjectView;

public class RegisterChooseRoleActivity extends BaseActivity {

    @InjectView(id = R.id.protocol)
    private TextView tvReadRule;
    @InjectView(id = R.id.agree)
    private CheckBox agree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_choose_role);
        StatusColorUtils.setStatusBar(this, false, false);
        StatusColorUtils.setStatusTextColor(false, this);
        hideTitleBar();
        String protocol = "<u>阅读并同意《服务协议》</u>";
        // Html.fromHtml renders the <u> tag, so the agreement text appears underlined.
        tvReadRule.setText(Html.fromHtml(protocol));

    }

    /**
     * One handler for all controls; isFastClick drops rapid repeat taps before anything else runs.
     */
    public void onClick(View v) {
        if (isFastClick()) {
            return;
        }
        // The agreement link is handled before the switch and opens ProtocolActivity with 2.
        if (v.getId() == R.id.protocol) {
            ProtocolActivity.start(this, 2);
            return;
        }
        String title = "";
        int role = 0;
        switch (v.getId()) {
            case R.id.driver:
                title = "我是车主";
                role = 1;
                // Each role case repeats the agreement check and returns before RegisterActivity
                // starts if the box is not ticked.
                if (!agree.isChecked()) {
                    toast("请先阅读并勾选同意《服务协议》");
                    return;
                }
                break;
            case R.id.consignor:
                title = "我是货主";
                role = 2;
                if (!agree.isChecked()) {
                    toast("请先阅读并勾选同意《服务协议》");
                    return;
                }
                break;

            case R.id.login:
                // Opens login without finishing, so this screen stays on the back stack.
                Tools.startActivity(this, LoginActivity.class);
                return;
            case R.id.leftImage:
                finish();
                return;
            case R.id.logisticCompany:
                title = "我是物流公司";
                role = 3;
                if (!agree.isChecked()) {
                    toast("请先阅读并勾选同意《服务协议》");
                    return;
                }
                break;
            // Any other view shows a toast and returns, so RegisterActivity is only started with
            // role 1, 2 or 3.
            default:
                Tools.toast("未知的角色类型，请选择角色");
                return;
        }
        RegisterActivity.start(this, title, role);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

}
