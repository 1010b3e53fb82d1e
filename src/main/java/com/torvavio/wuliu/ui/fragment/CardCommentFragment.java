/*
 * Collects a score, phone number and comment text for a card, checks them in a fixed order and
 * posts them as a comment request. onCreateView inflates the form and builds a NetRequest with
 * this fragment as its INetResult listener, so the view and request exist before onActivityCreated
 * wires the click listeners. A valid submit fills the shared params map and goes out through
 * postDatas. Only onResult reacts to the reply, with a success toast; the other callbacks are
 * empty.
 */
package com.torvavio.wuliu.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.net.INetResult;
import com.torvavio.wuliu.net.NetPrompt;
import com.torvavio.wuliu.net.NetRequest;
import com.torvavio.wuliu.tools.StringUtils;
import com.torvavio.wuliu.tools.Tools;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.Response;

/**
 * 添加评论
 */

public class CardCommentFragment extends Fragment implements INetResult {

    private EditText mScore;
    private EditText mPhone;
    private EditText mComment;
    private ImageView mCardImage;
    private Button mSubmit;
    /**
     * Fetched from the Ioc container when the fragment object is built; its user bean supplies the
     * uid sent with each comment.
     */
    private UserPerference userPerference = Ioc.get(UserPerference.class);

    protected NetPrompt netPrompt;
    protected NetRequest netRequest;
    /**
     * Reused across submits: each valid submit overwrites the same five keys, so keys from earlier
     * submits are not left behind while the key set stays the same.
     */
    protected Map<String, Object> params = new HashMap<String, Object>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_comment, container, false);
        mScore = (EditText) view.findViewById(R.id.et_score);
        mPhone = (EditText) view.findViewById(R.id.et_phone);
        mComment = (EditText) view.findViewById(R.id.et_comment);
        mCardImage = (ImageView) view.findViewById(R.id.iv_card);
        mSubmit = (Button) view.findViewById(R.id.card_ok);
        // The prompt view is inflated against the container but not attached, and is handed to
        // NetPrompt together with the host activity.
        netPrompt = new NetPrompt(getActivity(), inflater.inflate(R.layout.net_prompt, container, false));
        netRequest = new NetRequest(this, netPrompt);
        // Set once here, so every submit from this fragment shares the same request settings.
        netRequest.setReloadable(false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tapping the card image only shows a toast; no picture is chosen, which matches the fixed
        // picId of 0 sent on submit.
        mCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.toast("图片");
            }
        });
        mSubmit.setOnClickListener(new View.OnClickListener() {
            //评价不能为空,评分不能大于5和小于0
            @Override
            public void onClick(View v) {
                // Checks run top to bottom and stop at the first failure, so the user sees one
                // toast per tap; the request is sent only when every field passes.
                if (TextUtils.isEmpty(mScore.getText().toString().trim())) {
                    Tools.toast("评分不能为空");
                } else if (!Tools.isNumber(mScore.getText().toString().trim()) || Double.valueOf(mScore.getText().toString()) > 5 || Double.valueOf(mScore.getText().toString()) < 0) {
                    Tools.toast("请输入0-5");
                } else if (TextUtils.isEmpty(mPhone.getText().toString().trim())) {
                    Tools.toast("联系电话不能为空");
                } else if (!StringUtils.isPhoneNum(mPhone.getText().toString())) {
                    Tools.toast("请输入正确的电话");
                } else if (TextUtils.isEmpty(mComment.getText().toString().trim())) {
                    Tools.toast("评论内容不能为空");
                } else {
                    // uid is read from the stored user bean at submit time; score, mobile and
                    // content are sent as trimmed strings, not as numbers.
                    params.put("uid", userPerference.getUserBean().id);
                    params.put("score", mScore.getText().toString().trim());
                    params.put("mobile", mPhone.getText().toString().trim());
                    params.put("content", mComment.getText().toString().trim());
                    // picId is always 0 because no image is picked in this fragment.
                    params.put("picId", 0);
                    // true is passed as isShowLoading, while the list fragments for card credit
                    // and orders pass false.
                    postDatas("http://api.example/comment", params, true);
                }
            }
        });
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        // Any result reaching here is shown as success; the form is not cleared, so another tap
        // sends the same values again.
        Tools.toast(getActivity(), "提交成功");
    }

    @Override
    public void onReload(Collection<String> failUrls) {

    }

    @Override
    public void onFail(String url, String message, Response response) {

    }

    @Override
    public void onFail(String url, String message, Response response, int taskId) {

    }

    @Override
    public void onSuccess(String url, Response response) {

    }

    @Override
    public void onSuccess(String url, Response response, int taskId) {

    }

    @Override
    public void onNoConnect(String url) {

    }

    /**
     * 提交数据请求时，整合参数
     */
    public void postDatas(String url, Map<String, Object> params, boolean isShowLoading) {
        // Every post goes out as POST through the single NetRequest built in onCreateView, so this
        // is only usable once the view has been created.
        netRequest.invoke("POST", url, params, isShowLoading);
    }
}
