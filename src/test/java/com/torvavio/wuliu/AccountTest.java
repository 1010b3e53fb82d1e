/*
 * Robolectric tests that drive the account screens against the stub backend: registering as a
 * shipper, the register form's refusals, a wrong then a correct login, a password reset, a change
 * of mobile number, logging out and a rejected token. Each test clicks and types through real
 * activities, waits for the toast or activity start that the async request produces, and then
 * checks the logged-in user state. The private helpers read the last request URL by reflection and
 * repeat the register and login steps.
 */
package com.torvavio.wuliu;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.torvavio.wuliu.net.NetRequest;
import com.torvavio.wuliu.ui.BaseActivity;
import com.torvavio.wuliu.ui.GuestActivity;
import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.ProtocolActivity;
import com.torvavio.wuliu.ui.setting.LoginActivity;
import com.torvavio.wuliu.ui.setting.PassWordAndPhoneNumActivity;
import com.torvavio.wuliu.ui.setting.RegisterActivity;
import com.torvavio.wuliu.ui.setting.RegisterChooseRoleActivity;
import com.torvavio.wuliu.ui.setting.UserSetting;

import net.duohuo.dhroid.net.DhNet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import stub.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppCase {

    /**
     * Phone number for the account created in the registration test and the number the mobile is
     * changed to in another test.
     */
    private static final String NEW = "13912345678";

    @Test
    public void registerShipperLandsOnMain() throws Exception {
        RegisterChooseRoleActivity role = Robolectric.buildActivity(RegisterChooseRoleActivity.class).setup().get();
        ((CheckBox) role.findViewById(R.id.agree)).setChecked(true);
        role.findViewById(R.id.consignor).performClick();
        RegisterActivity r = next(RegisterActivity.class);
        // Choosing consignor opens the register screen titled for shippers, and the user ends with
        // role 2.
        assertEquals("我是货主", text(r, R.id.title));
        type(r, R.id.userPhone, NEW);
        type(r, R.id.userName, "陈小红");
        type(r, R.id.userPsw1, "abc123");
        type(r, R.id.userPsw2, "abc123");
        r.findViewById(R.id.getCode).performClick();
        waitToast("验证码已发送");
        // The send-code button turns into a countdown from 60 seconds; advancing the clock by 1000
        // ms shows 59.
        assertEquals("60秒", text(r, R.id.getCode));
        pump(1000);
        assertEquals("59秒", text(r, R.id.getCode));
        // The stub backend returns the code it sent to that number.
        type(r, R.id.userPin, Backend.sms(NEW));
        r.findViewById(R.id.register).performClick();
        // Registration logs in afterwards, so the test waits until an activity start is queued
        // before it checks the toast.
        waitFor(() -> app().peekNextStartedActivity() != null);
        assertEquals("注册成功，正在登录...", ShadowToast.getTextOfLatestToast());
        next(MainActivity.class);
        assertEquals(2, user().getCurrentRole());
        assertEquals("陈小红", user().getUserBean().name);
    }

    @Test
    public void registerFormRefusesBadInput() throws Exception {
        RegisterChooseRoleActivity role = Robolectric.buildActivity(RegisterChooseRoleActivity.class).setup().get();
        role.findViewById(R.id.driver).performClick();
        // Tapping driver without ticking the agreement only shows a toast.
        assertEquals("请先阅读并勾选同意《服务协议》", ShadowToast.getTextOfLatestToast());
        press(role.findViewById(R.id.protocol));
        next(ProtocolActivity.class);
        // Opening the protocol screen starts nothing else.
        assertNull(app().getNextStartedActivity());

        // Built directly with the extras the role screen would pass, here for the driver with role
        // 1.
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("title", "我是车主").putExtra("role", 1)).setup().get();
        type(r, R.id.userPhone, NEW);
        type(r, R.id.userName, "Tom");
        type(r, R.id.userPsw1, "abc123");
        type(r, R.id.userPsw2, "abc124");
        // With the passwords differing and no pin typed yet, the register button stays disabled.
        assertFalse(r.findViewById(R.id.register).isEnabled());
        type(r, R.id.userPin, "123456");
        // Each fix below exposes the next check, which fixes their order: Chinese-only name, a
        // valid phone (the 10-digit 1391234567 is refused), matching passwords, at least six
        // characters, and the pin last.
        register(r, "用户名仅限中文");
        type(r, R.id.userName, "陈小红");
        type(r, R.id.userPhone, "1391234567");
        register(r, "手机号码不正确，请重新输入");
        type(r, R.id.userPhone, NEW);
        register(r, "输入的两次密码不相同，请重新输入");
        type(r, R.id.userPsw1, "abc12");
        type(r, R.id.userPsw2, "abc12");
        register(r, "密码长度不能少于6位");
        type(r, R.id.userPsw1, "abc123");
        type(r, R.id.userPsw2, "abc123");
        register(r, "验证码错误");
        // None of the refused attempts logs anyone in.
        assertFalse(user().isLogin());
    }

    @Test
    public void loginWrongThenRightPassword() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.userPhone, SHIPPER);
        type(a, R.id.passWord, "12345");
        // A five-character password keeps login disabled.
        assertFalse(a.findViewById(R.id.login).isEnabled());
        type(a, R.id.passWord, "654321");
        a.findViewById(R.id.login).performClick();
        waitToast("手机号或密码错误");
        // The login request must go over HTTPS, and the URL becomes the failure message if it does
        // not.
        assertTrue(lastUrl(a), lastUrl(a).startsWith("https://"));
        // After the failure the button shows its normal text and is usable again.
        assertEquals("登录", text(a, R.id.login));
        assertTrue(a.findViewById(R.id.login).isEnabled());
        assertFalse(user().isLogin());
        // In this test, 123456 is SHIPPER's password in the stub.
        type(a, R.id.passWord, "123456");
        press(a.findViewById(R.id.login));
        waitFor(() -> app().peekNextStartedActivity() != null);
        next(MainActivity.class);
        assertEquals(2, user().getCurrentRole());
        assertFalse(user().getToken().isEmpty());
    }

    @Test
    public void retrievePasswordThenLogInWithNew() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.findPsd).performClick();
        PassWordAndPhoneNumActivity p = next(PassWordAndPhoneNumActivity.class);
        assertEquals("找回密码", text(p, R.id.title));
        type(p, R.id.userPhone, SHIPPER);
        p.findViewById(R.id.getCode).performClick();
        waitToast("验证码已发送");
        type(p, R.id.userPin, Backend.sms(SHIPPER));
        type(p, R.id.userPsw1, "abc123");
        type(p, R.id.userPsw2, "abc123");
        p.findViewById(R.id.commit).performClick();
        waitToast("重置密码成功");
        next(LoginActivity.class);
        logIn(next(LoginActivity.class), SHIPPER, "abc123"); // Tools.reLogin 又开了一个登录页, 在最上面
    }

    @Test
    public void changeMobileThenLogInWithNewPhone() throws Exception {
        login(SHIPPER);
        waitFor(() -> app().peekNextStartedActivity() != null);
        // Drops the activity start that logging in queued, so later checks see only starts from
        // the settings screen.
        app().clearNextStartedActivities();
        UserSetting s = Robolectric.buildActivity(UserSetting.class).setup().get();
        app().clearNextStartedActivities(); // 权限申请
        s.findViewById(R.id.inputUserPhone).performClick();
        PassWordAndPhoneNumActivity p = next(PassWordAndPhoneNumActivity.class);
        assertEquals("修改手机号", text(p, R.id.title));
        type(p, R.id.userPhone, NEW);
        p.findViewById(R.id.getCode).performClick();
        waitToast("验证码已发送");
        type(p, R.id.userPin, Backend.sms(NEW));
        // The current password confirms the change.
        type(p, R.id.userOldPsw1, "123456");
        p.findViewById(R.id.commit).performClick();
        waitToast("修改手机号码成功");
        // Changing the number ends the session; the old password then works with the new phone.
        assertFalse(user().isLogin());
        logIn(next(LoginActivity.class), NEW, "123456");
    }

    @Test
    public void logOutReturnsToGuest() throws Exception {
        login(SHIPPER);
        waitFor(() -> app().peekNextStartedActivity() != null);
        MainActivity m = next(MainActivity.class);
        press(m.findViewById(R.id.login_out));
        // Logging out asks for confirmation in a dialog, and btn_right confirms it.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("确定退出登录?", text(d.getWindow().getDecorView(), R.id.tv_prompt));
        d.findViewById(R.id.btn_right).performClick();
        assertFalse(user().isLogin());
        assertTrue(m.isFinishing());
        next(GuestActivity.class);
    }

    @Test
    public void unknownTokenSendsToLogin() throws Exception {
        login(SHIPPER);
        waitFor(() -> app().peekNextStartedActivity() != null);
        app().clearNextStartedActivities();
        // Stores a token the stub does not know, and commit persists it so the next screen sends
        // it.
        user().getUserBean().token = "expired";
        user().commit();
        // Opening Main sends a request with the stale token; the reply leads to the login screen,
        // a toast and a logged-out user.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> app().peekNextStartedActivity() != null);
        next(LoginActivity.class);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(user().isLogin());
    }

    /** The URL of the screen's last request. */
    private static String lastUrl(BaseActivity a) throws Exception {
        // Reads BaseActivity's private netRequest and NetRequest's private dNetList by reflection;
        // the last list entry is taken as the most recent request, and an empty list throws.
        Field request = BaseActivity.class.getDeclaredField("netRequest"), nets = NetRequest.class.getDeclaredField("dNetList");
        request.setAccessible(true);
        nets.setAccessible(true);
        List<?> l = (List<?>) nets.get(request.get(a));
        return ((DhNet) l.get(l.size() - 1)).getUrl();
    }

    /**
     * Taps register, waits for the given refusal toast and checks that no screen was started.
     */
    private static void register(RegisterActivity r, String refusal) throws Exception {
        r.findViewById(R.id.register).performClick();
        waitToast(refusal);
        assertNull(app().getNextStartedActivity());
    }

    private static void logIn(LoginActivity l, String phone, String password) throws Exception {
        type(l, R.id.userPhone, phone);
        type(l, R.id.passWord, password);
        press(l.findViewById(R.id.login));
        waitFor(() -> app().peekNextStartedActivity() != null);
        next(MainActivity.class);
        // The stored mobile shows which account is logged in.
        assertEquals(phone, user().getUserBean().getMobile());
    }
}
