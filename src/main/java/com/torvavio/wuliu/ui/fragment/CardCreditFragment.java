/*
 * Loads the card info for the logged-in user and lists its comment entries. The GET is sent from
 * onCreateView as soon as the NetRequest exists, with the loading indicator off. The reply arrives
 * in onResult, which parses the JSON into a CardBean and binds a new CardCreditAdapter to the
 * list. Among the INetResult callbacks only onResult does any work.
 */
package com.torvavio.wuliu.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.adapter.CardCreditAdapter;
import com.torvavio.wuliu.bean.CardBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.net.INetResult;
import com.torvavio.wuliu.net.NetPrompt;
import com.torvavio.wuliu.net.NetRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.Response;

/**
 * 卡信誉fragment
 */
public class CardCreditFragment extends Fragment implements INetResult {

    private ListView mListView;
    private ArrayList<CardBean.CommentListBean> mData;
    private CardCreditAdapter ccAdapter;
    /**
     * Read when the fragment is constructed; its user id is appended to the request path.
     */
    private UserPerference userPerference = Ioc.get(UserPerference.class);

    protected NetPrompt netPrompt;
    protected NetRequest netRequest;
    /**
     * Passed as the GET parameters; nothing is put into it in this class, so it stays empty.
     */
    protected Map<String, Object> params = new HashMap<String, Object>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credit, container, false);
        mListView = (ListView) view.findViewById(R.id.listView);
        netPrompt = new NetPrompt(getActivity(), inflater.inflate(R.layout.net_prompt, container, false));
        netRequest = new NetRequest(this, netPrompt);
        netRequest.setReloadable(false);
        // Sent from onCreateView, so a new request goes out each time the view is recreated, such
        // as when the fragment returns from the back stack.
        getDatas("http://api.example/getCardsInfo/" + userPerference.getUserBean().id, params, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        // A new Gson is built per response; the comment list is cast to ArrayList because the
        // adapter takes that type, and a failed cast lands in the same catch as a parse error.
        Gson gson = new Gson();
        try {
            CardBean cardBean = gson.fromJson(response.getData(), CardBean.class);
            // If parsing fails, the error is logged and the list is left as it was.
            ccAdapter = new CardCreditAdapter((ArrayList<CardBean.CommentListBean>) cardBean.getCommentList(), getActivity());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Each successful reply installs a fresh adapter in place of any earlier one, so the list
        // shows only the latest reply.
        mListView.setAdapter(ccAdapter);
        ccAdapter.notifyDataSetChanged();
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
     * 获取数据请求
     */
    public void getDatas(String url, Map<String, Object> params, boolean isShowLoading) {
        // Url, params and loading flag pass through unchanged to the request object shared by
        // every call from this fragment.
        netRequest.invoke("GET", url, params, isShowLoading);
    }


}
