/*
 * Runs one screen in one of three modes, chosen by the integer "type" extra: password recovery,
 * phone-number change or password change. initView hides the input rows the current mode does not
 * use and wires every listener. afterTextChanged enables the commit button once the mode's fields
 * are long enough. commit then sends the request for the current mode: it fills the inherited
 * params map and hands it to putDatas. onResult tells the two reply kinds apart by URL; it sends
 * the user back to login after a password reset and updates the stored mobile number after a phone
 * change.
 */
package com.torvavio.wuliu.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.StatusColorUtils;
import com.torvavio.wuliu.tools.StringUtils;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.common.GetSmsActivity;
import com.umeng.analytics.MobclickAgent;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

/**
 * Builds on GetSmsActivity for the code button helpers (getSCode, setViewAndInit) and the request
 * helpers (params, putDatas, onResult); the mode value is also passed along when a code is
 * requested.
 */
public class PassWordAndPhoneNumActivity extends GetSmsActivity implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Valid values for the "type" extra; any other value, including the default 0, makes initView
     * show a toast and finish.
     */
    public static final int RetrievePassWord = 2;
    public static final int ChangeUserPhone = 3;
    public static final int ChangePassWord = 4;

    @InjectView(id = R.id.userPhone)
    private EditText userPhone;
    @InjectView(id = R.id.userPin)
    private EditText userPin;
    @InjectView(id = R.id.userOldPsw1)
    private EditText userOldPsw1;
    @InjectView(id = R.id.userOldPsw2)
    private EditText userOldPsw2;
    @InjectView(id = R.id.userPsw1)
    private EditText userPsw1;
    @InjectView(id = R.id.userPsw2)
    private EditText userPsw2;
    @InjectView(id = R.id.getCode)
    private Button getCode;
    @InjectView(id = R.id.commit)
    private Button commit;
    @InjectView(id = R.id.title)
    private TextView title;
    @InjectView(id = R.id.switchState1)
    private CheckBox switchState1;
    @InjectView(id = R.id.switchState2)
    private CheckBox switchState2;

    /**
     * Falls back to 0 when the starter gives no "type" extra, and 0 matches no mode.
     */
    @InjectExtra(def = "0", name = "type")
    private Integer type;

    /**
     * Read only in password-change mode, to prefill the phone field with the stored user's mobile
     * number.
     */
    @Inject
    private UserPerference userPerference;

    /**
     * Stores the mode under the "type" key that the injected field reads; callers should pass one
     * of the three constants.
     */
    public static void start(Activity context, int type) {
        Bundle data = new Bundle();
        data.putInt("type", type);
        Tools.startActivity(context, PassWordAndPhoneNumActivity.class, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        StatusColorUtils.setStatusBar(this, false, false);
        StatusColorUtils.setStatusTextColor(false, this);
        initView();
    }

    private void initView() {
        // Recovery and password change hide both old-password rows. Phone change hides both
        // new-password rows and the second old-password row, so userOldPsw1 remains and is sent as
        // the current password.
        switch (type) {
            case RetrievePassWord:
                title.setText("找回密码");
                gone(R.id.userOldPswLayout1);
                gone(R.id.userOldPswLayout2);
                break;
            case ChangeUserPhone:
                title.setText("修改手机号");
                gone(R.id.userPswLayout1);
                gone(R.id.userPswLayout2);
                gone(R.id.userOldPswLayout2);
                userPhone.setHint("请输入新的手机号码");
                break;
            case ChangePassWord:
                title.setText("修改密码");
                // The phone field is locked and prefilled, so a password change always goes to the
                // logged-in account's number.
                userPhone.setEnabled(false);
                gone(R.id.userOldPswLayout1);
                gone(R.id.userOldPswLayout2);
                userPhone.setText(userPerference.getUserBean().getMobile());
                break;
            // finish() does not return from this method, so the title-bar and listener setup below
            // still runs before the activity closes.
            default:
                toast("未知的选择类型");
                finish();
        }
        hideTitleBar();
        switchState1.setOnCheckedChangeListener(this);
        switchState2.setOnCheckedChangeListener(this);

        // Each watched field re-runs afterTextChanged. userOldPsw2 has no watcher, and every mode
        // hides its row.
        userPhone.addTextChangedListener(this);
        userPin.addTextChangedListener(this);
        userOldPsw1.addTextChangedListener(this);
        userPsw1.addTextChangedListener(this);
        userPsw2.addTextChangedListener(this);

        getCode.setOnClickListener(this);
        commit.setOnClickListener(this);

        setViewAndInit(getCode, userPin);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                commit();
                break;
            case R.id.leftImage:
                finish();
                break;
            case R.id.getCode:
                // A code is requested only for a number that StringUtils.isPhoneNum accepts;
                // otherwise a toast asks for a valid number.
                if (StringUtils.isPhoneNum(userPhone.getText().toString())) {
                    getSCode(userPhone.getText().toString(), type);
                } else
                    Tools.toast("请输入正确的手机号码");
                break;
        }
    }

    private void commit() {
        // For a type outside the three constants, the switch does nothing.
        switch (type) {
            case RetrievePassWord:
                retrievePassWord();
                break;
            case ChangeUserPhone:
                changeUserPhone();
                break;
            case ChangePassWord:
                changePassWord();
                break;
        }
    }

    private void retrievePassWord() {
        // The two new-password fields must match exactly; on a mismatch only a toast appears and
        // nothing is sent. Recovery and password change send the same three keys to the same
        // endpoint, so onResult treats their replies alike.
        if (!userPsw1.getEditableText().toString().equals(userPsw2.getEditableText().toString())) {
            toast("两次密码输入不相同，请重新输入");
        } else {
            params.put("mobile", userPhone.getText().toString());
            params.put("password", userPsw1.getText().toString());
            params.put("validateCode", userPin.getText().toString());
            putDatas("https://server.freight.example/users/password", params);
        }
    }


    /**
     * No field checks here beyond the button rules: the request carries the new number, the
     * current password from userOldPsw1 and the SMS code, with the stored user id in the path.
     */
    private void changeUserPhone() {
        params.put("mobile", userPhone.getText().toString());
        params.put("password", userOldPsw1.getText().toString());
        params.put("validateCode", userPin.getText().toString());
        putDatas("https://server.freight.example/users/" + perference.userBean.id + "/mobile", params);
    }

    private void changePassWord() {
        if (!userPsw1.getEditableText().toString().equals(userPsw2.getEditableText().toString())) {
            toast("两次密码输入不相同，请重新输入");
        } else {
            // The mobile value is the locked number prefilled in initView.
            params.put("mobile", userPhone.getText().toString());
            params.put("password", userPsw1.getText().toString());
            params.put("validateCode", userPin.getText().toString());
            putDatas("https://server.freight.example/users/password", params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng page tracking; this page name must match the onPageEnd call in onPause so that
        // each start is paired with an end.
        MobclickAgent.onPageStart("SplashScreen"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }


    @Override
    public void onResult(String url, Response response) {
        super.onResult(url, response);
        // The exact password URL is tested first because it also contains the "/users/" prefix;
        // with the tests swapped, a password reset would be handled as a phone change.
        if (url.equals("https://server.freight.example/users/password")) {
            Tools.startActivity(this, LoginActivity.class);
            toast("重置密码成功");
            Tools.reLogin();
            finish();
        } else if (url.contains("https://server.freight.example/users/")) {
            perference.getUserBean().setMobile(getText(userPhone));
            toast("修改手机号码成功");
            Tools.reLogin();
        }

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // In phone-change mode, commit is enabled when the phone has at least 11 characters, the
        // current password at least 6, and the code is not empty. For example, a 10-character
        // phone keeps the button disabled whatever the other fields hold.
        if (type == ChangeUserPhone) {
            if (userPhone.getText().toString().length() >= 11 && userOldPsw1.getText().toString().length() >= 6
                    && userPin.getText().toString().length() > 0) {
                commit.setEnabled(true);
                commit.setBackgroundResource(R.drawable.ic_enable_btn);
            } else {
                commit.setEnabled(false);
                commit.setBackgroundResource(R.drawable.ic_disable_btn);
            }
        } else {
            // The other two modes need an 11+ character phone, 6+ characters in both new-password
            // fields and any code; whether the two passwords match is checked only on commit.
            if (userPhone.getText().toString().length() >= 11 && userPsw1.getText().toString().length() >= 6
                    && userPsw2.getText().toString().length() >= 6 && userPin.getText().toString().length() > 0) {
                commit.setEnabled(true);
                commit.setBackgroundResource(R.drawable.ic_enable_btn);
            } else {
                commit.setEnabled(false);
                commit.setBackgroundResource(R.drawable.ic_disable_btn);
            }
        }

    }

    /**
     * Required by TextWatcher; all button updates happen in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox controls the visibility of its matching new-password field; the
        // old-password fields have no toggle.
        if (buttonView.getId() == R.id.switchState1) {
            visiblePassWord(userPsw1, isChecked);
        } else if (buttonView.getId() == R.id.switchState2) {
            visiblePassWord(userPsw2, isChecked);
        }
    }

    /**
     * Checked shows plain text and unchecked masks it. Swapping the transformation moves the
     * caret, so it is set back to the end of the text.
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
