/*
 * Collects feedback text and posts it when the title bar's right-hand text, relabelled as Submit,
 * is tapped; the screen closes once a result comes back.
 */
package com.torvavio.wuliu.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(id = R.id.reMark) private EditText reMark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Makes the shared right-hand title text visible so it can act as the submit button.
        show(R.id.rightTxt);
        rightTxt.setText("提交");
        rightTxt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rightTxt:
                commit();
                break;
        }
    }

    private void commit() {
        // Blank input only shows a prompt, and nothing is sent.
        if (isEmpty(reMark))
        {
            toast("请输入反馈内容");
        }
        else {
            params.put("content" ,getText(reMark));
            postDatas("http://api.freight.example/feedbacks", params);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        // finish runs for any result URL, not only after the feedback post.
        if (url.equals("http://api.freight.example/feedbacks"))
        {
            toast("反馈成功!");
        }
        finish();
    }

}
