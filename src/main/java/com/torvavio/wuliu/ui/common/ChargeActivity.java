package com.torvavio.wuliu.ui.common;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.adapter.GridViewAdapter;
import com.torvavio.wuliu.pop.PopupChoosePayMode;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 我的充值
 */
public class ChargeActivity extends BaseActivity {
    @InjectView(id = R.id.gridView)
    private GridView gridView;
    @InjectView(id = R.id.money)
    private EditText money;
    private GridViewAdapter mAdapter;
    private ArrayList<String> mData;
    private PopupChoosePayMode popupChoosePayMode;
    /**
     * Two fixed decimals, e.g. 12.345 becomes "12.35" (HALF_EVEN); "#" drops a zero integer part,
     * so 0.5 formats as ".50", which Double.valueOf still parses. The symbols are
     * Locale.US's, so the separator stays a point on any device and Double.valueOf reads it back.
     */
    private DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        initView();
    }

    /**
     * 点击GridView设置充值金额
     */
    public void setAmount(int position) {
        // The preset string replaces the input (-1, no preset, empties it), and the cursor moves
        // to its end so further typing appends.
        money.setText(position < 0 ? "" : mData.get(position));
        money.setSelection(getText(money).length());
    }

    private void initView() {
//        充值金额选项
        mData = new ArrayList<>();
        mData.add("300");
        mData.add("800");
        mData.add("1000");
        mData.add("2000");
        mData.add("3000");
        mData.add("5000");
        mAdapter = new GridViewAdapter(mData, this);
        gridView.setAdapter(mAdapter);

        popupChoosePayMode = new PopupChoosePayMode(context);
    }

    public void onClick(View v) {
        // Zero, empty or non-numeric input (such as a lone ".") is rejected with a toast.
        if (isEmpty(money) || !Tools.isNumber(getText(money)) || Double.valueOf(getText(money))==0) {
            Tools.toast("请填写充值金额");
        } else {

            // The amount is rounded to two decimals before being handed to the payment popup.
            popupChoosePayMode.setAmount(Double.valueOf(df.format(Double.valueOf(getText(money)))));
            popupChoosePayMode.showAtBottom();

        }
    }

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
