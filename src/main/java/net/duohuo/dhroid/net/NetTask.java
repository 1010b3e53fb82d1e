package net.duohuo.dhroid.net;

/**
 * 一次请求的回调。doInBackground 在后台线程, 其余在主线程:
 * 服务器的应答(任何HTTP状态)先到 onCode 再到 doInUI; 上传进度只到 doInUI;
 * 无网络(1811)、网络出错(1813)、取消(1814, 先调 onCancelled)到 onError。
 */
public abstract class NetTask {

    /**
     * Runs on a background thread before the main-thread callbacks, so views must not be touched
     * here.
     */
    public void doInBackground(Response response) {
    }

    /**
     * The only required callback. The others default to doing nothing.
     */
    public abstract void doInUI(Response response, Integer transfer);

    /**
     * execute(task, taskId) 的应答到这里
     */
    public void doInUI(Response response, Integer transfer, int taskId) {
    }

    public void onError(Response response) {
    }

    public void onCode(Response response) {
    }

    public void onCancelled() {
    }
}
