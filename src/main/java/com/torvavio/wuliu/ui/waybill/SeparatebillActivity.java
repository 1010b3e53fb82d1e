/*
 * Collects weights for splitting an order and posts them with the order id. start passes the order
 * and a title in a bundle, and onCreate reads the order back and wires the add and delete buttons.
 * Adding inserts a numeric EditText at the top of list_lin. Deleting removes the top child while
 * more than two remain. commit reads every non-blank EditText child into a comma-joined weight
 * string and posts it, and onResult then shows a toast and closes the screen.
 */
package com.torvavio.wuliu.ui.waybill;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

public class SeparatebillActivity extends BaseActivity implements View.OnClickListener,TextWatcher {

    @InjectView(id = R.id.bt_add)
    private Button bt_add;


    @InjectView(id = R.id.bt_delete)
    private Button bt_delete;
    private OrderBean orderBean;

    //动态添加的EditText
    private EditText ed;

    //顺序添加id
    private int index = 0;

    //动态添加EditText的父类
    private LinearLayout linearLayout;

    /**
     * onCreate casts the "orderBean" extra back and commit reads its id, so the screen must be
     * opened with an order in the bundle.
     */
    public static void start(Activity context, OrderBean orderBean) {
        Bundle b = new Bundle();
        b.putString("title", "拆  单");
        b.putSerializable("orderBean", orderBean);
        Tools.startActivity(context, SeparatebillActivity.class, b);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_separatebill);
        linearLayout = (LinearLayout) findViewById(R.id.list_lin);
        orderBean = (OrderBean) getIntent().getSerializableExtra("orderBean");
        bt_add.setOnClickListener(this);
        bt_delete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                //提交拆单
                commit();
                break;
            case R.id.bt_add:
                //添加一个动态EditText
                linearLayout.addView(createView(), 0);
                break;
            case R.id.bt_delete:
                //删除一个动态EditText（至少保留两个）
                removeView();
                break;
        }
    }

    //根据需求创建一个EditText
    protected View createView() {
        ed = new EditText(this);
        // Ids start at 0 and index only grows, so an id freed by a delete is never handed out
        // again.
        ed.setId(index++);//设置id号，记住要按顺序添加
        ed.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ed.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The hint counts the children before this one is added: with two existing children the
        // new hint reads 第3单重量/吨.
        int count = linearLayout.getChildCount();
        ed.setHint("第" + (++count) + "单重量/吨");
        return ed;
    }


    //删除最近添加的一个动态EditText
    private void removeView() {
        int count = linearLayout.getChildCount();
        // Removes only while more than two children exist: at 3 children one goes, at 2 nothing
        // happens. Index 0 is the field added last.
        if ((count - 2) > 0) {
            linearLayout.removeViewAt(0);
        }
    }



    private void commit() {
        int childCount = linearLayout.getChildCount();
        StringBuffer stringBuffer = new StringBuffer();
        // Walks children in layout order, so the newest added field comes first in the weight
        // string; children that are not EditText are passed over.
        for (int i = 0; i < childCount; i++) {
            View view = linearLayout.getChildAt(i);
            if (view instanceof EditText) {
                if (((EditText) view).getText().toString().trim().equals(""))continue;
                // Spaces are stripped before parsing; text that is not a number stops the submit
                // with a toast. For inputs "1.5" and "2" the buffer becomes "1.5,2,".
                if (!Tools.isNumber(((EditText) view).getText().toString().replaceAll(" ", ""))) {
                    toast("请输入正确的重量");
                    return;
                }
                // Appending a Double writes its decimal form, so input "2" goes out as "2.0".
                stringBuffer.append(Double.valueOf(((EditText) view).getText().toString().replaceAll(" ", "")));
                stringBuffer.append(",");
            }
        }
        //去掉末尾多余的逗号
        if (stringBuffer.length() > 0) {
            // Drops the trailing comma, so "1.5,2.0," becomes "1.5,2.0"; with every field blank
            // the buffer stays empty and the weight is posted empty.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        }
        params.put("orderId", orderBean.id);
        params.put("weight", stringBuffer);

        postDatas("http://api.logistics.example/splits", params, true);
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        // The same toast and finish run for any url that reports success.
        toast("拆单成功");
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause: JPush and the analytics page "SplashScreen" start here and end
        // there.
        JPushInterface.onResume(this);
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }
}
