/*
 * Loads the same card info endpoint as the credit tab but shows the order entries from it.
 * onCreateView builds the NetRequest and sends a GET with the user id in the path and null
 * parameters. onResult turns the JSON reply into a CardBean and binds a CardOrderAdapter over its
 * order list. The other INetResult callbacks are empty.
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
import com.torvavio.wuliu.adapter.CardOrderAdapter;
import com.torvavio.wuliu.bean.CardBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.net.INetResult;
import com.torvavio.wuliu.net.NetPrompt;
import com.torvavio.wuliu.net.NetRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.net.Response;

/**
 * 卡订单fragment
 */
public class CardOrderFragment extends Fragment implements INetResult {

    private ListView mListView;
    private ArrayList<CardBean.OrderListBean> mData;
    private CardOrderAdapter coAdapter;
    /**
     * Its user id forms the last path segment of the request.
     */
    private UserPerference userPerference = Ioc.get(UserPerference.class);
    protected NetPrompt netPrompt;
    protected NetRequest netRequest;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order, container, false);
        mListView = (ListView) view.findViewById(R.id.listView);
        netPrompt = new NetPrompt(getActivity(), inflater.inflate(R.layout.net_prompt, container, false));
        netRequest = new NetRequest(this, netPrompt);
        netRequest.setReloadable(false);
        // null is passed for the parameters, unlike the credit fragment's empty map; the loading
        // indicator stays off.
        getDatas("http://api.example/getCardsInfo/" + userPerference.getUserBean().id, null, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        Gson gson = new Gson();
        try {
            // Only getOrderList is read from the bean; the cast to ArrayList matches the adapter's
            // constructor, and a failing cast ends in the catch below.
            CardBean cardBean = gson.fromJson(response.getData(), CardBean.class);
            coAdapter = new CardOrderAdapter((ArrayList<CardBean.OrderListBean>) cardBean.getOrderList(), getActivity());
        } catch (Exception e) {
            e.printStackTrace();
            // A failed parse leaves the list as it was.
            return;
        }
        // Each successful reply swaps in a new adapter, so repeated replies replace the rows
        // rather than adding to them.
        mListView.setAdapter(coAdapter);
        coAdapter.notifyDataSetChanged();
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
        // Thin wrapper that always issues GET through the request built in onCreateView.
        netRequest.invoke("GET", url, params, isShowLoading);
    }
}
