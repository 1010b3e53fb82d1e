/*
 * Serves as a base activity for screens that ask for an SMS code. getSCode checks the number and
 * posts the request. onResult re-enables the button on failure, or runs a once-a-second countdown
 * on it. setViewAndInit must be called with both views first: it binds the button and code field
 * and registers a receiver that fills in a six-digit number from matching texts. The receiver is
 * unregistered in onDestroy, and the countdown reads the shared timeDelay and stopCounter fields.
 */
package com.torvavio.wuliu.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.widget.Button;
import android.widget.EditText;

import com.torvavio.wuliu.tools.StringUtils;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.eventbus.EventInjectUtil;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.MsgShowTools;

public class GetSmsActivity extends BaseActivity {
	private Handler handler = new Handler();
	/**
	 * This holds the seconds left in the countdown. It is reset to 60 by getSCode and when the
	 * countdown ends.
	 */
	private int timeDelay = 60;
	/**
	 * The countdown runnable stops reposting itself once this is true.
	 */
	private boolean stopCounter = false;
	private Button btnGetScode;
	private EditText edtScode;
	private SmsReceiver smsReceiver;
	
	public static final int Register = 1;
	public static final int FindPassWord = 2;

	/**
	 * 获取验证码 type：1 注册     2 找回密码    4 按找回密码发送
	 */
	public void getSCode(String mobile, int type) {
		if (!Tools.isNotEmpty(mobile)) {
			MsgShowTools.toast("请输入电话号码");
			return;
		}
		if(!StringUtils.isPhoneNum(mobile)){
			MsgShowTools.toast("手机号码格式不正确");
			return;
		}
		
		timeDelay = 60;
		stopCounter = false;
		Map<String, Object> params = new HashMap<>();
		params.put("mobile", mobile);
		// Type 4 is sent to the server as 2.
		if (type == 4)
			type = FindPassWord;
		params.put("type", type);
		postDatas("http://api.example/systems/validateCode", params, true);
	}

	public void setStopCounter(boolean stop) {
		stopCounter = stop;
	}

	@Override
	public void onResult(final String url, final Response response) {
		// Nothing happens until setViewAndInit has bound the button, and only the validate-code
		// URL is handled.
		if (btnGetScode != null && url.equals("http://api.example/systems/validateCode")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// State 3 is treated as a failure: the button is re-enabled and no countdown
					// runs.
					if (response.state == 3) {
						Tools.toast(context, response.getMsg());
						btnGetScode.setEnabled(true);
					} else {
						MsgShowTools.toast("验证码已发送");
						btnGetScode.setEnabled(false);
					}

				}
			});
			// The runnable reposts itself every 1000 ms. The post-decrement shows 60, 59 … 1, then
			// "重新获取" on the next tick and resets to 60.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (response.state != 3
							&& !stopCounter) { // 网络正常的情况
						if (timeDelay > 0) {
							btnGetScode.setText(timeDelay-- + "秒");
							handler.postDelayed(this, 1000);
						} else {
							btnGetScode.setText("重新获取");
							timeDelay = 60;
							btnGetScode.setEnabled(true);
						}
					}
				}
			});
		}
	}
	
	public void setViewAndInit(Button btnGetScode, EditText edtScode) {
		// With either view null, nothing is bound and no receiver is registered, so onDestroy has
		// nothing to unregister.
		if(btnGetScode == null || edtScode == null) return;
		this.btnGetScode = btnGetScode;
		this.edtScode = edtScode;
		
		smsReceiver = new SmsReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(Integer.MAX_VALUE);
		this.registerReceiver(smsReceiver, filter);
	}
	
	public class SmsReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	
        	StringBuilder sb = new StringBuilder();
        	Bundle bundle = intent.getExtras();  
            if(bundle != null){  
                // A single text can arrive as several PDUs, so every part is decoded before the
                // bodies are searched.
                Object pdu[] = (Object[]) bundle.get("pdus");  
                SmsMessage msg[] = new SmsMessage[pdu.length];  
                for (int i = 0; i < pdu.length; i++) {  
                    msg[i] = SmsMessage.createFromPdu((byte[]) pdu[i]);  
                }  
                for (SmsMessage curMsg : msg) {
                	if(curMsg != null){  
                    	String str = curMsg.getDisplayMessageBody();
                    	// Only bodies containing both markers are added, so other texts cannot
                    	// fill the field.
                    	if(str.contains("萌点通") && str.contains("验证码")){
                    		sb.append(str);
                    	}
                    }
                }
            
                // The first six-digit number wins. For "验证码123456，5分钟内有效" the numbers are "123456"
                // and "5", so "123456" is filled in.
                List<String> numbers = StringUtils.getNumbers(sb.toString());
                for(String number : numbers){
                	if(number.length() == 6){
                		edtScode.setText(number);
                		MsgShowTools.toast("获取验证码成功，已为您自动填写");
                		break;
                	}
                }
            }  
        }     
    } 
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
		EventInjectUtil.inject(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
		EventInjectUtil.unInject(this);
	}
	
	@Override
	protected void onDestroy() {
		if(smsReceiver != null)
			this.unregisterReceiver(smsReceiver);	
		super.onDestroy();
	}
	
}
