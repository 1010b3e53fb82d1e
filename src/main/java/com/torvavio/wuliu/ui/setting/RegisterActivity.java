/*
 * Registers a new account and then logs it in through three chained requests. onClick validates
 * the form and posts the registration with the role given by the starter. onResult handles each
 * reply in turn. After registration it posts a login. After login it stores the returned id and
 * token and fetches the user profile. After the profile it saves the full user and opens
 * MainActivity. The injected UserPerference bean carries the token between the login and profile
 * steps.
 */
package com.torvavio.wuliu.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.UserBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.StatusColorUtils;
import com.torvavio.wuliu.tools.StringUtils;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.GuestActivity;
import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.common.GetSmsActivity;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/**
 * Builds on GetSmsActivity for the code helpers (getSCode, setViewAndInit, setStopCounter) and the
 * request helpers postDatas, getDatas and onResult.
 */
public class RegisterActivity extends GetSmsActivity implements TextWatcher, View.OnTouchListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    @InjectView(id = R.id.userPhone)
    private EditText userPhone;
    @InjectView(id = R.id.userName)
    private EditText userName;
    @InjectView(id = R.id.userPsw1)
    private EditText userPsw1;
    @InjectView(id = R.id.userPsw2)
    private EditText userPsw2;
    @InjectView(id = R.id.userPin)
    private EditText userPin;
    @InjectView(id = R.id.nameClear)
    private ImageView nameClear;
    @InjectView(id = R.id.getCode)
    private Button getCode;
    @InjectView(id = R.id.title)
    private TextView titleTv;
    @InjectView(id = R.id.register)
    private Button register;
    @InjectView(id = R.id.switchState1)
    private CheckBox switchState1;
    @InjectView(id = R.id.switchState2)
    private CheckBox switchState2;

    @Inject
    private UserPerference perference;

    /**
     * Shown as the screen title; both extras come from start().
     */
    @InjectExtra(def = "未知注册类型", name = "title")
    private String title;
    /**
     * Sent as userType. It falls back to 0 without the extra; RegisterChooseRoleActivity passes 1,
     * 2 or 3.
     */
    @InjectExtra(def = "0", name = "role")
    private Integer role;

    /**
     * Stores the extras under the "role" and "title" keys that the injected fields read.
     */
    public static void start(Activity context, String title, int role) {
        Bundle data = new Bundle();
        data.putInt("role", role);
        data.putString("title", title);
        Tools.startActivity(context, RegisterActivity.class, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        StatusColorUtils.setStatusBar(this, false, false);
        StatusColorUtils.setStatusTextColor(true, this);
        hideTitleBar();
        titleTv.setText(title);
        switchState1.setOnCheckedChangeListener(this);
        switchState2.setOnCheckedChangeListener(this);
        // Any change in these five fields re-evaluates the register button.
        userPhone.addTextChangedListener(this);
        userName.addTextChangedListener(this);
        userPsw1.addTextChangedListener(this);
        userPsw2.addTextChangedListener(this);
        userPin.addTextChangedListener(this);

        nameClear.setOnClickListener(this);
        getCode.setOnClickListener(this);
        register.setOnClickListener(this);
        setViewAndInit(getCode, userPin);
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    /**
     * Checks only that all five fields are non-empty. Phone format, the Chinese-only name and the
     * password match are checked in onClick, so an enabled button can still lead to a rejected
     * form.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (userPhone.getText().toString().length() > 0 && userName.getText().toString().length() > 0
                && userPsw1.getText().toString().length() > 0 && userPsw2.getText().toString().length() > 0
                && userPin.getText().toString().length() > 0) {
            register.setEnabled(true);
            register.setBackgroundResource(R.drawable.ic_enable_btn);
        } else {
            register.setEnabled(false);
            register.setBackgroundResource(R.drawable.ic_disable_btn);
        }
    }


    /**
     * Returning true consumes every touch event on any view this listener is attached to.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register:
                // The name passes only if removing non-Chinese characters leaves its length
                // unchanged; for example, a three-character entry with one Latin letter filters to
                // two characters and is rejected. Checks run in the order name, phone, password
                // match, and the first failure shows its toast and stops.
                String chineseName = Tools.stringFilterOnlyChinese(getText(userName));
                if (chineseName.length() != getText(userName).length()) {
                    Tools.toast("用户名仅限中文");
                } else if (!StringUtils.isPhoneNum(userPhone.getText().toString())) {
                    Tools.toast("手机号码不正确，请重新输入");
                } else if (!userPsw1.getText().toString().equals(userPsw2.getText().toString())) {
                    Tools.toast("输入的两次密码不相同，请重新输入");
                } else {
                    // A new local map; userType carries the role chosen on the previous screen.
                    Map<String, Object> params = new HashMap<>();
                    params.put("mobile", userPhone.getText().toString());
                    params.put("name", userName.getText().toString());
                    params.put("password", userPsw1.getText().toString());
                    params.put("validateCode", userPin.getText().toString());
                    params.put("userType", role);
                    postDatas("https://server.freight.example/Users", params);
                }
                break;
            case R.id.login:
                Tools.startActivity(this, LoginActivity.class);
                finish();
                break;
            case R.id.leftImage:
                finish();
                break;
            case R.id.nameClear:
                userName.setText("");
                break;
            case R.id.getCode:
                // Requests a code for whatever is in the phone field, passing the inherited
                // Register constant.
                getSCode(userPhone.getText().toString(), Register);
                break;
            default:
        }
    }

    /**
     * Second step of the chain, called only from onResult after the registration reply; it reuses
     * the phone number and first password just entered.
     */
    private void login() {
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", userPhone.getText().toString());
        params.put("password", userPsw1.getText().toString());
        postDatas("https://server.freight.example/users/login", params);
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
        setStopCounter(true);
    }

    @Override
    public void onResult(String url, Response response) {
        super.onResult(url, response);
        // The exact registration and login URLs are matched before the broader contains test,
        // because the login URL also contains the users prefix. The registration URL has a capital
        // U and would not match that lowercase test anyway.
        if (url.equals("https://server.freight.example/Users")) {
            Tools.toast("注册成功，正在登录...");
            login();
        } else if (url.equals("https://server.freight.example/users/login")) {
            try {
                // optInt and optString give 0 and an empty string for missing keys, so only data
                // that is not a JSON object reaches the catch. The id and token are committed
                // before the profile request so the next step can read the token back.
                JSONObject obj = new JSONObject(response.getData());
                final UserBean userBean = new UserBean();
                userBean.id = obj.optInt("id");
                userBean.token = obj.optString("token");
                perference.setUserBean(userBean);
                perference.commit();
                // The reply to this request lands in the last branch of onResult.
                getDatas("https://server.freight.example/users/" + userBean.id, null);
            }catch (Exception e){
                Tools.toast("登录失败");
                Tools.startActivity(RegisterActivity.this, LoginActivity.class);
            }
        } else if (url.contains("https://server.freight.example/users")) {
            try {
                // Parsed only so that data which is not a JSON object throws into the catch before
                // Gson builds the bean.
                new JSONObject(response.getData());
                Gson gson = new Gson();
                UserBean userBean = gson.fromJson(response.getData(), UserBean.class);
                // The profile reply replaces the whole bean, so the token saved at login must be
                // copied over before saving, or it would be lost.
                userBean.token = perference.getUserBean().token;
                perference.setUserBean(userBean);
                perference.commit();
                // Closes this screen and GuestActivity before opening MainActivity.
                finish();
                GuestActivity.finishActivity();
                Tools.startActivity(this, MainActivity.class);
            }catch (Exception e){
                // A failure in this step sends the user to LoginActivity without finishing this
                // screen.
                Tools.toast("登录失败");
                Tools.startActivity(RegisterActivity.this, LoginActivity.class);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.switchState1) {
            visiblePassWord(userPsw1, isChecked);
        } else if (buttonView.getId() == R.id.switchState2) {
            visiblePassWord(userPsw2, isChecked);
        }
    }

    /**
     * Checked shows plain text and unchecked masks it; the caret is then moved back to the end of
     * the text.
     */
    private void visiblePassWord(EditText editText, boolean isChecked) {
        if (isChecked) {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        editText.setSelection(editText.getText().toString().length());
    }
}
