/*
 * Gives the app's screens a shared base: it sets a common frame holding a title bar and a network
 * prompt, then puts each subclass layout into that frame's content area. After the layout is
 * placed, it runs field and event injection and sets the title from the launch extras. HTTP calls
 * go through a NetRequest bound to that prompt, and results come back through the INetResult
 * callbacks, which subclasses override. Each instance also joins App.activities for its lifetime.
 * Runtime permission requests are wrapped so the system result becomes a success or failure
 * callback, with a dialog that leads to the app settings page on failure.
 */
package com.torvavio.wuliu.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvavio.wuliu.App;
import com.torvavio.wuliu.R;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.net.INetResult;
import com.torvavio.wuliu.net.NetPrompt;
import com.torvavio.wuliu.net.NetRequest;
import com.torvavio.wuliu.tools.Tools;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.eventbus.EventInjectUtil;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.ViewUtils;

@SuppressLint("Registered")
public class BaseActivity extends FragmentActivity implements INetResult {

    /**
     * Filled by the injection pass that initView runs from setContentView, so subclasses can use
     * it only after calling setContentView.
     */
    @Inject
    protected UserPerference perference;

    protected Gson gson = new Gson();

    /**
     * Title bar views are bound during initView; setTitle and setOnClick use them, so they must
     * exist in the inflated hierarchy before either runs.
     */
    @InjectView(id = R.id.leftImage)
    public ImageButton leftImage;
    @InjectView(id = R.id.tv_title)
    public TextView tvTitle;
    @InjectView(id = R.id.rightTxt)
    public TextView rightTxt;

    /**
     * The extra defaults to an empty string; a positive titleId extra replaces it in initView.
     */
    @InjectExtra(def = "", name = "title")
    public String title;
    @InjectExtra(name = "titleId")
    public Integer titleId;
    /**
     * Set to this activity in onCreate; findById resolves views through it.
     */
    protected Activity context;

    /**
     * The prompt is built on the netprompt_root view of the base layout, and the request reports
     * its loading and errors through it.
     */
    protected NetPrompt netPrompt;
    protected NetRequest netRequest;
    /**
     * Log tag used only by logNull and logNotNull.
     */
    private final String TAG = "MDT";
    protected Map<String, Object> params = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base layout is set through super because this class's own setContentView looks up
        // R.id.content, which exists only after activity_base is in place.
        super.setContentView(R.layout.activity_base);
        context = this;
        // This must follow the base layout so that netprompt_root can be found.
        netPrompt = new NetPrompt(this, this.findViewById(R.id.netprompt_root));
        netRequest = new NetRequest(this, netPrompt);
        // Reloading starts off; subclasses turn it on with setReloadable.
        netRequest.setReloadable(false);

        if (App.activities == null) {
            App.activities = new ArrayList<>();
        }
        // Every activity registers itself here and leaves the list in onDestroy.
        App.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        // Removing here keeps finished screens out of the shared list that other screens loop
        // over, for example the guest screen's back handling.
        App.activities.remove(this);
        super.onDestroy();
    }

    // 启动此Activity时动态效果
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the slide-in also plays when the screen returns from the
        // background, not only on first launch.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);// 入场动画
    }

    @Override
    public void setContentView(int layoutResID) {
        // The subclass layout goes under the title bar inside the content frame, and initView runs
        // afterwards so injected views from that layout can be found.
        FrameLayout bodyView = (FrameLayout) findViewById(R.id.content);
        LayoutInflater.from(this).inflate(layoutResID, bodyView);
        // Each call repeats injection, title setup and the back listener, so a screen that sets
        // content twice gets these twice.
        initView();
    }

    @Override
    public void setContentView(View view) {
        FrameLayout bodyView = (FrameLayout) findViewById(R.id.content);
        bodyView.addView(view);
        initView();
    }

    private void initView() {
        InjectUtil.inject(this);
        EventInjectUtil.inject(this);
        // titleId is an Integer, so a missing extra leaves it null and the string extra is kept;
        // for example, titleId 0 keeps title, while a real string resource id replaces it.
        if (titleId != null && titleId > 0) {
            title = getString(titleId);
        }
        setTitle(title);
        setOnClick();
    }

    private void setOnClick() {
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title bar's left button always closes the current screen.
                context.finish();
            }
        });
    }

    public void hideTitleBar() {
        // Hides the whole bar and clears the content frame's padding, so the body starts at the
        // top.
        findById(R.id.bar_title).setVisibility(View.GONE);
        findById(R.id.content).setPadding(0, 0, 0, 0);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    @SuppressWarnings({"unchecked"})
    public <T extends View> T findById(int id) {
        return (T) ViewUtils.findById(context, id);
    }

    public void bind(int resId, Object value) {
        ViewUtils.bindView(this, resId, value);
    }

    public void show(int resId) {
        findById(resId).setVisibility(View.VISIBLE);
    }

    public void gone(int resId) {
        findById(resId).setVisibility(View.GONE);
    }

    public void invisible(int resId) {
        findById(resId).setVisibility(View.INVISIBLE);
    }

    /**
     * Each verb helper below passes its method name to netRequest.invoke; overloads without params
     * send null, and overloads without isShowLoading show the loading prompt.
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

    public void postDatas(String url) {
        netRequest.invoke("POST", url, null, true);
    }

    public void postDatas(String url, Map<String, Object> params) {
        netRequest.invoke("POST", url, params, true);
    }

    public void postDatas(String url, Map<String, Object> params, boolean isShowLoading) {
        netRequest.invoke("POST", url, params, isShowLoading);
    }

    public void putDatas(String url) {
        netRequest.invoke("PUT", url, null, true);
    }

    public void putDatas(String url, Map<String, Object> params) {
        netRequest.invoke("PUT", url, params, true);
    }

    public void putDatas(String url, Map<String, Object> params, boolean isShowLoading) {
        netRequest.invoke("PUT", url, params, isShowLoading);
    }

    /**
     * PATCH 局部更新 获取数据
     *
     * @param url 地址
     */
    public void patchDatas(String url) {
        netRequest.invoke("PATCH", url, null, true);
    }

    /**
     * PATCH 局部更新 获取数据
     *
     * @param url 地址
     */
    public void patchDatas(String url, Map<String, Object> params) {
        netRequest.invoke("PATCH", url, params, true);
    }

    /**
     * PATCH 局部更新 获取数据
     *
     * @param url            地址
     * @param params         参数
     * @param isShowLoading  是否显示loadding
     */
    public void patchDatas(String url, Map<String, Object> params, boolean isShowLoading) {
        netRequest.invoke("PATCH", url, params, isShowLoading);
    }

    public void deleteDatas(String url) {
        netRequest.invoke("DELETE", url, null, true);
    }

    public void deleteDatas(String url, Map<String, Object> params) {
        netRequest.invoke("DELETE", url, params, true);
    }

    public void deleteDatas(String url, Map<String, Object> params, boolean isShowLoading) {
        netRequest.invoke("DELETE", url, params, isShowLoading);
    }

    protected void setReloadable(boolean reloadable) {
        // Overrides the false value set in onCreate.
        netRequest.setReloadable(reloadable);
    }

    /**
     * The default result handlers do nothing; subclasses override onResult and dispatch on url to
     * parse response data.
     */
    @Override
    public void onResult(String url, Response response) throws Exception {
    }

    @Override
    public void onReload(Collection<String> failUrls) {

    }

    /**
     * Only this failure variant shows the message to the user; the id-carrying variant below is
     * silent unless overridden.
     */
    @Override
    public void onFail(String url, String message, Response response) {
        Tools.toast(message);
    }

    @Override
    public void onFail(String url, String message, Response response, int id) {

    }

    @Override
    public void onSuccess(String url, Response response) {

    }

    @Override
    public void onSuccess(String url, Response response, int id) {
    }

    @Override
    public void onNoConnect(String url) {
    }

    public void logNull() {
        Log.e(TAG, "null");
    }

    public void logNotNull() {
        Log.e(TAG, "not null");
    }

    /**
     * Delegates to the logging in Tools, not to logNull and logNotNull in this class.
     */
    public void isNull(Object obj) {
        if (obj == null) {
            Tools.logNull();
        } else {
            Tools.logNotNull();
        }
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Static, so the 400 ms window is shared by every screen built on this class: a tap in one
     * screen can suppress a tap in the next.
     */
    private static long lastClickTime;

    public synchronized boolean isFastClick() {
        long time = System.currentTimeMillis();
        // If the last accepted click was at 1000 ms, a click at 1300 is rejected without updating
        // the time, so one at 1450 is compared with 1000, accepted (450 ≥ 400) and recorded.
        if (time - lastClickTime < 400) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    protected void log(String msg) {
        Tools.log(msg);
    }

    public String getText(EditText editText) {
        return editText.getText().toString();
    }

    public String getText(TextView textView) {
        return textView.getText().toString();
    }

    /**
     * Returns the checkbox's label text, not its checked state.
     */
    public String getText(CheckBox checkBox) {
        return checkBox.getText().toString();
    }

    public int getEditTextLength(EditText editText) {
        // Counts UTF-16 chars, so a character outside the BMP counts as 2.
        return editText.getText().toString().length();
    }

    // 加载图片
    public void loaderImage(String uri, ImageView imageControl) {
        // Uses the shared display options from Tools.getOptions.
        ImageLoader.getInstance().displayImage(uri, imageControl, Tools.getOptions());
    }

    public void loaderImage(String uri, ImageView imageControl,
                            DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, imageControl, options);
    }

    public boolean isEmpty(Object obj) {
        // Defined as the exact negation of Tools.isNotEmpty, so both helpers always agree.
        return !Tools.isNotEmpty(obj);
    }

    public boolean isNotEmpty(Object obj) {
        return Tools.isNotEmpty(obj);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Holds only the most recent request code; a new request before the previous result arrives
     * replaces it, so the earlier result no longer matches in onRequestPermissionsResult.
     */
    private int permissionRequestCode = 0x00099;

    /**
     * 该方法向用户申请权限，已授权过的不再申请
     * <p/>
     * 申请结果：
     * 1、若申请成功，回调{@link #permissionSuccess(int)}
     * 2、若申请失败，回调{@link #permissionFail(int)}，且自动弹出对话框直接前往设置界面手动设置权限
     *
     * @param permissions String[] 需要申请的权限合集
     * @param requestCode 请求码
     */
    public void requestPermission(String[] permissions, int requestCode) {
        // Stored first so the immediate success path and the later system callback both report the
        // same code.
        permissionRequestCode = requestCode;

        // When everything is already granted, no system prompt appears and success is reported
        // right away.
        if (checkPermissions(permissions)) {
            //授权成功
            permissionSuccess(permissionRequestCode);
        } else {
            //过滤调已经授权的权限
            List<String> needPermissions = getDeniedPermissions(permissions);
            //申请权限
            ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[needPermissions.size()]), permissionRequestCode);
        }
    }

    /**
     * 若存在未授权权限 return false；若全部已授权 return true
     *
     * @param permissions 需要申请的权限合集
     * @return true  已授权
     * false 未授权
     */
    private boolean checkPermissions(String[] permissions) {
        // Before Android 6.0, permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            /**
             * 如果版本小于M,则表示已授权
             */
            return true;
        }

        /**
         * 循环遍历所有需要申请的权限，一旦遇到一个未授权的权限，直接返回false，表示不是所有权限已经申请通过；
         * 运行到最后，如果还没有返回，表示所有权限已申请通过
         */
        for (String permission : permissions) {
            //如果有未授权的权限，返回false
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取尚未授权过的权限
     *
     * @param permissions 需要申请的权限合集
     * @return List<String> 尚未授权的权限
     */
    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();

        for (String permission : permissions) {
            //权限被拒绝
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                needRequestPermissionList.add(permission);
            }
        }

        return needRequestPermissionList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Calling super keeps FragmentActivity's handling of results for requests made by
        // fragments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results carrying any other code are left to subclasses.
        if (requestCode == permissionRequestCode) {
            // One denied entry counts as failure, and so does an empty result array, which the
            // system sends when the prompt is cancelled.
            if (grantResults.length > 0 && verifyPermissions(grantResults)) {
                permissionSuccess(permissionRequestCode);
            } else {
                permissionFail(permissionRequestCode);
                // The settings dialog follows every failure, including a cancelled prompt.
                showTipsDialog();
            }
        }
    }

    /**
     * 权限申请成功，在该方法内进行业务逻辑的执行
     *
     * @param requestCode 请求码
     */
    public void permissionSuccess(int requestCode) {

    }


    /**
     * 权限申请失败，可设置回调
     *
     * @param requestCode 请求码
     */
    public void permissionFail(int requestCode) {

    }

    /**
     * 验证是否全部授权
     *
     * @param grantResults 申请结果集合
     * @return true 全部同意
     * false 拒绝个别权限
     */
    private boolean verifyPermissions(int[] grantResults) {
        // For example, results {GRANTED, DENIED} return false at the second entry.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    private void showTipsDialog() {
        // The negative button has an empty handler, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("提示信息")
                .setMessage("当前应用缺少必要权限，部分功能可能无法正常使用，请单击【确定】按钮前往设置中心进行权限授权。")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettings();
                    }
                }).show();
    }

    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens this app's own details page, where the user can change
        // permissions.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

}
