/*
 * Shows a fixed text page: for type 1 the app name, version name and a product description, and
 * for any other type the PROTOCOL text. start puts the type and a matching title into the extras.
 * type (default "1") and tvContent are annotated for the dhroid injection framework, and onCreate
 * reads them after setContentView.
 */
package com.torvavio.wuliu.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.torvavio.wuliu.BuildConfig;
import com.torvavio.wuliu.R;
import com.torvavio.wuliu.tools.Tools;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 文字页：type 1 关于我们，type 2 服务协议。
 */
public class ProtocolActivity extends BaseActivity {

    private static final int TYPE_ABOUT = 1;

    private static final String PROTOCOL = "服务协议（占位文本）：正式协议以平台发布为准。";

    @InjectExtra(name = "type", def = "1")
    private Integer type;
    @InjectView(id = R.id.tv_content)
    private TextView tvContent;

    public static void start(Activity activity, int type) {
        Bundle extras = new Bundle();
        extras.putInt("type", type);
        // The title uses the same test as onCreate, so any type other than 1 is titled and shown
        // as the service agreement.
        extras.putString("title", type == TYPE_ABOUT ? "关于我们" : "服务协议");
        Tools.startActivity(activity, ProtocolActivity.class, extras);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        // type is an Integer compared with an int, so it is unboxed here, and a null value would
        // throw.
        if (type == TYPE_ABOUT) {
            tvContent.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME + "\n\n"
                    + "货主发布货源，物流公司报价、派单、跟踪运单，司机提货、送货、上传回单，一个应用完成。");
        } else {
            tvContent.setText(PROTOCOL);
        }
    }
}
