/*
 * Switches a net_prompt layout between loading, load failed and no connection, showing at most one
 * at a time. Clicking the failure or no-connection view calls the ReloadCallback. Clicking the
 * loading view closes it only when it was shown as cancelable. Built with a null root, every
 * method does nothing and isLoading stays false.
 */
package com.torvavio.wuliu.net;

import android.app.Activity;
import android.view.View;

import com.torvavio.wuliu.R;

/**
 * 网络提示(layout net_prompt): 加载中 / 加载失败点击重试 / 无网络点击重试
 */
public class NetPrompt implements View.OnClickListener {

    /**
     * All three views stay null when the root is null; setVisible and isLoading check for that.
     */
    private View loading, reload, noConn;
    private boolean cancelable;
    private ReloadCallback callback;

    public interface ReloadCallback {
        void reload();
    }

    /**
     * @param promptRoot net_prompt的根布局, 为null时不显示任何提示
     */
    public NetPrompt(Activity activity, View promptRoot) {
        if (promptRoot != null) {
            loading = promptRoot.findViewById(R.id.loading);
            reload = promptRoot.findViewById(R.id.load_err);
            noConn = promptRoot.findViewById(R.id.net_empty);
            // The loading view is made clickable, so it takes the touches meant for the page
            // behind it.
            loading.setOnClickListener(this);
            reload.setOnClickListener(this);
            noConn.setOnClickListener(this);
        }
    }

    /**
     * 不显示任何提示
     */
    public static NetPrompt empty() {
        return new NetPrompt(null, null);
    }

    public void setCallback(ReloadCallback callback) {
        this.callback = callback;
    }

    /**
     * 显示加载中, 加载时挡住页面
     *
     * @param cancelable 点击可关闭加载提示(请求继续进行)
     */
    public void showLoading(boolean cancelable) {
        // The flag is kept for onClick; a later showLoading call replaces it.
        this.cancelable = cancelable;
        show(loading);
    }

    public void dismissLoading() {
        setVisible(loading, false);
    }

    public boolean isLoading() {
        return loading != null && loading.getVisibility() == View.VISIBLE;
    }

    /**
     * 加载失败, 点击重新加载
     */
    public void showReload() {
        show(reload);
    }

    /**
     * 无网络连接, 点击重新加载
     */
    public void showNoConn() {
        show(noConn);
    }

    /**
     * Passing null matches none of the views, so all three are hidden.
     */
    public void unShowPrompt() {
        show(null);
    }

    /**
     * 只显示view, 隐藏其他提示
     */
    private void show(View view) {
        // show(reload) makes only reload visible and sets loading and noConn to GONE, so switching
        // states never leaves two prompts on screen.
        setVisible(loading, view == loading);
        setVisible(reload, view == reload);
        setVisible(noConn, view == noConn);
    }

    private void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // A click on loading without cancelable does nothing and the page stays blocked; the
        // request itself goes on either way.
        if (v == loading) {
            if (cancelable) {
                dismissLoading();
            }
        } else {
            // This needs setCallback to have been called before either retry view is shown.
            callback.reload();
        }
    }
}
