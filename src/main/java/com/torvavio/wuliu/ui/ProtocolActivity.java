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

    private static final String PROTOCOL = "一、服务内容\n"
            + "本平台为货主、物流公司和司机提供货源发布、报价、派车、运输跟踪及回单上传等信息服务。\n\n"
            + "二、账号\n"
            + "用户应使用本人手机号注册，妥善保管密码，对账号下的全部操作负责。\n\n"
            + "三、信息真实\n"
            + "用户发布的货源、车辆、证件及运单信息应真实准确，因信息不实造成的损失由发布者承担。\n\n"
            + "四、运输与费用\n"
            + "运费、装卸等费用以双方在平台确认的运单为准；运输过程中的货物安全由承运方负责。\n\n"
            + "五、位置信息\n"
            + "司机接单后，平台在运输期间采集其位置，仅用于运单跟踪。\n\n"
            + "六、其他\n"
            + "注册即表示同意本协议。平台可修改本协议，修改后继续使用即视为接受。";

    @InjectExtra(name = "type", def = "1")
    private Integer type;
    @InjectView(id = R.id.tv_content)
    private TextView tvContent;

    public static void start(Activity activity, int type) {
        Bundle extras = new Bundle();
        extras.putInt("type", type);
        extras.putString("title", type == TYPE_ABOUT ? "关于我们" : "服务协议");
        Tools.startActivity(activity, ProtocolActivity.class, extras);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        if (type == TYPE_ABOUT) {
            tvContent.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME + "\n\n"
                    + "货主发布货源，物流公司报价、派单、跟踪运单，司机提货、送货、上传回单，一个应用完成。");
        } else {
            tvContent.setText(PROTOCOL);
        }
    }
}
