/*
 * Callbacks for one network request, each given the request url. onResult receives a successful
 * HTTP response, and onNoConnect reports that there is no connection. onReload hands back every
 * url that failed once the user asks to retry. The shared empty instance ignores every event, for
 * callers that need no handling.
 */
package com.torvavio.wuliu.net;

import java.util.Collection;

import net.duohuo.dhroid.net.Response;

/**
 * 网络请求结果回调
 */
public interface INetResult {

    /** 请求成功(HTTP 200) */
    void onResult(String url, Response response) throws Exception;

    /** 点击重新加载, failUrls为加载失败的地址 */
    void onReload(Collection<String> failUrls);

    /**
     * Failure callbacks receive a message and the response; the taskId overload also carries a
     * number supplied with the request.
     */
    void onFail(String url, String message, Response response);

    void onFail(String url, String message, Response response, int taskId);

    /**
     * Success also comes in two forms, with and without that task number.
     */
    void onSuccess(String url, Response response);

    void onSuccess(String url, Response response, int taskId);

    /** 无网络连接 */
    void onNoConnect(String url);

    /** 不做任何处理的默认回调 */
    INetResult empty = new INetResult() {
        @Override
        public void onResult(String url, Response response) throws Exception {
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
    };
}
