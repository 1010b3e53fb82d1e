/*
 * Gives services a base that runs as an IntentService and implements every INetResult callback as
 * an empty method, so subclasses override only the callbacks they need. The getDatas overloads
 * send GET requests through netRequest and show loading unless told otherwise.
 */
package com.torvavio.wuliu.service;

import android.app.IntentService;
import android.content.Intent;

import com.torvavio.wuliu.net.INetResult;
import com.torvavio.wuliu.net.NetRequest;

import java.util.Collection;
import java.util.Map;

import net.duohuo.dhroid.net.Response;

public class BaseService extends IntentService implements INetResult {
    /**
     * This class never assigns it, so a subclass has to set it before any getDatas call, or that
     * call fails on a null reference.
     */
    protected NetRequest netRequest;
    public BaseService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public void onReload(Collection<String> failUrls) {

    }

    @Override
    public void onFail(String url, String errorMsg, Response response) {

    }

    @Override
    public void onFail(String url, String errorMsg, Response response,int taskId) {

    }

    @Override
    public void onSuccess(String url, Response response, int taskId) {

    }

    @Override
    public void onSuccess(String url, Response response) {

    }
    /**
     * When isShowLoading is not passed, loading is shown (true); when params are not passed, they
     * are null.
     */
    public void getDatas(String url) {
        netRequest.invoke("GET", url, null, true);
    }

    public void getDatas(String url, Map<String, Object> params) {
        netRequest.invoke("GET", url, params, true);
    }

    public void getDatas(String url, boolean isShowLoading) {
        netRequest.invoke("GET", url, null, isShowLoading);
    }

    public void getDatas(String url, Map<String, Object> params, boolean isShowLoading) {
        netRequest.invoke("GET", url, params, isShowLoading);
    }
    @Override
    public void onNoConnect(String url) {

    }
    @Override
    public void onResult(String url, Response response) throws Exception {

    }
}
