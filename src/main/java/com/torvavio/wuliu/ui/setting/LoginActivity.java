/*
 * Signs a user in with phone number and password in two requests. The login call returns id, token
 * and flags, which are stored at once. A second call loads the full profile, which replaces the
 * stored user while keeping its token and isCheck, before MainActivity opens. The text watcher
 * enables the login button only when both fields are long enough, and login disables all inputs
 * until a failure path enables them again. Back and the left image both lead to GuestActivity,
 * starting it when no instance exists.
 */
package com.torvavio.wuliu.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.torvavio.wuliu.App;
import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.UserBean;
import com.torvavio.wuliu.config.SettingPerference;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.StatusColorUtils;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.torvavio.wuliu.ui.GuestActivity;
import com.torvavio.wuliu.ui.MainActivity;
import com.umeng.analytics.MobclickAgent;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, TextWatcher {

    @InjectView(id = R.id.userPhone) private AutoCompleteTextView userPhone;
    @InjectView(id = R.id.passWord) private EditText passWord;
    @InjectView(id = R.id.switchState) private CheckBox switchState;
    @InjectView(id = R.id.login) private Button login;
    @Inject private UserPerference perference;
    @Inject private EventBus bus;
    @Inject private SettingPerference settingPerference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusColorUtils.setStatusBar(this, false, false);
        StatusColorUtils.setStatusTextColor(false, this);
        hideTitleBar();
        initView();
    }

    private void initView() {
        switchState.setOnCheckedChangeListener(this);
        userPhone.addTextChangedListener(this);
        passWord.addTextChangedListener(this);
        // Because the flags are compared for equality, only an intent whose flags are exactly
        // FLAG_ACTIVITY_NEW_TASK closes every other tracked activity; this screen stays open.
        if (getIntent().getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK) {
            for (Activity activity : App.activities) {
                if (activity != null && activity != this) {
                    activity.finish();
                }
            }
        }
    }

    private void initAutoComplete() {
        String[] newHistories = {""};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, newHistories);
        userPhone.setAdapter(adapter);
        passWord.setText("");
    }

    public void onClick(View v) {
        // Returns early when isFastClick reports a repeated tap, so a quick second tap is ignored.
        if (isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.register:
                Tools.startActivity(this, RegisterChooseRoleActivity.class);
                finish();
                break;
            case R.id.login:
                login();
                break;
            case R.id.leftImage:
                // With no GuestActivity instance one is started and this screen stays open;
                // otherwise this screen just closes.
                if (GuestActivity.getINSTANCE() == null) {
                    Tools.startActivity(this, GuestActivity.class);
                } else {
                    finish();
                }
                break;
            case R.id.phoneClear:
                userPhone.setText("");
                break;
            case R.id.psdClear:
                passWord.setText("");
                break;
            case R.id.findPsd:
                PassWordAndPhoneNumActivity.start(this, PassWordAndPhoneNumActivity.RetrievePassWord);
                finish();
                break;
        }
    }

    public void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userPhone.getWindowToken(), 0);
    }

    private void login() {
        // The keyboard is hidden through the phone field's window token before the request goes
        // out.
        hideInputMethod();
        params.put("mobile", userPhone.getText().toString());
        params.put("password", passWord.getText().toString());
        postDatas("https://api.freight.example/users/login", params);
        // The button and both fields stay disabled until onResult or onFail enables them again.
        login.setText("登录中...");
        login.setEnabled(false);
        passWord.setEnabled(false);
        userPhone.setEnabled(false);
        login.setBackgroundResource(R.drawable.ic_disable_btn);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Checked shows the password as plain text; unchecked masks it.
            passWord.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passWord.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Puts the cursor back at the end of the password after the display mode changes.
        passWord.setSelection(passWord.getText().toString().length());
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: an 11-digit number with a 6-character password enables the button, while 10
        // digits or 5 characters disable it. Both fields share this watcher, so an edit to either
        // one checks both.
        if (userPhone.getText().toString().length() >= 11 && passWord.getText().toString().length() >= 6) {
            login.setEnabled(true);
            login.setBackgroundResource(R.drawable.ic_enable_btn);
        } else {
            login.setEnabled(false);
            login.setBackgroundResource(R.drawable.ic_disable_btn);
        }
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        super.onResult(url, response);
        // Login reply: only id, token, isOrderCheck and userType are kept, and missing keys fall
        // back to the optInt and optString defaults.
        if (url.equals("https://api.freight.example/users/login")) {
            try {
                JSONObject obj = new JSONObject(response.getData());
                UserBean userBean = new UserBean();
                userBean.setIsOrderCheck(obj.optInt("isOrderCheck"));
                userBean.id = obj.optInt("id");
                userBean.token = obj.optString("token");
                userBean.isOrderCheck = obj.optInt("isOrderCheck");
                userBean.userType = obj.optInt("userType");
                // The partial user is committed first so that the profile step can read its token
                // back.
                perference.setUserBean(userBean);
                perference.commit();
                // The profile URL carries the new id and is handled by the next branch.
                getDatas("http://api.freight.example/users/" + userBean.id, null);
            } catch (Exception e) {
                // A login reply that cannot be parsed undoes the disabled state that login set.
                toast("登录失败");
                log(e.toString());
                login.setEnabled(true);
                passWord.setEnabled(true);
                userPhone.setEnabled(true);
                login.setText("登录");
                login.setBackgroundResource(R.drawable.ic_enable_btn);
            }
        } else if (url.contains("http://api.freight.example/users")) {
            try {
                // Parsing the reply once first makes anything that is not a JSON object throw into
                // the catch before Gson runs.
                new JSONObject(response.getData());
                UserBean userBean = gson.fromJson(response.getData(), UserBean.class);
                // The profile reply replaces the whole stored user, so the token and isCheck are
                // copied over from the stored one first.
                userBean.token = perference.getUserBean().token;
                userBean.isCheck = perference.getUserBean().isCheck;
                perference.setUserBean(userBean);
                perference.commit();
                // Closes this screen and the guest screen, then opens the main screen.
                finish();
                GuestActivity.finishActivity();
                Tools.startActivity(this, MainActivity.class);
            } catch (Exception e) {
                toast("登录失败");
                log(e.toString());
                login.setEnabled(true);
                passWord.setEnabled(true);
                userPhone.setEnabled(true);
                login.setText("登录");
                login.setBackgroundResource(R.drawable.ic_enable_btn);
            }
        }

    }

    @Override
    public void onFail(String url, String message, Response response) {
        toast(message);
        login.setEnabled(true);
        passWord.setEnabled(true);
        userPhone.setEnabled(true);
        login.setText("登录");
        login.setBackgroundResource(R.drawable.ic_enable_btn);
    }

    @Override
    public void onBackPressed() {
        if (GuestActivity.getINSTANCE() == null) {
            Tools.startActivity(this, GuestActivity.class);
        } else {
            finish();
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
}
