/*
 * A pay-mode chooser. Tapping WeChat or Alipay stores the mode in type, posts amount to the
 * payment-initial URL through postDatas and closes the popup. When the reply arrives, onResult
 * reads type to pick the flow. WeChat builds a PayReq from the reply's "wechat" object and sends
 * it through the WeChat SDK on the calling thread. Alipay runs PayTask.pay on a ThreadWorker
 * thread and passes the outcome to myHandler, which shows a toast. setAmount must be called before
 * a button is tapped, because amount is read at click time.
 */
package com.torvavio.wuliu.pop;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.torvavio.wuliu.R;
import com.torvavio.wuliu.tools.AliPayResult;
import com.torvavio.wuliu.tools.Tools;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.thread.ThreadWorker;

import org.json.JSONObject;

public class PopupChoosePayMode extends BasePopup implements View.OnClickListener {

	private static final int WX = 1, ALIPAY = 2;
	private IWXAPI iwxApi;
	/**
	 * Set in onClick and read later in onResult, so it must still hold the chosen mode when the
	 * network reply comes back.
	 */
	private int type;
	private double amount;

	public PopupChoosePayMode(Activity context) {
		super(context);
		setContentView(R.layout.popup_paymode_pick);
		findById(R.id.wx).setOnClickListener(this);
		findById(R.id.aliPay).setOnClickListener(this);
		findById(R.id.cancel).setOnClickListener(this);
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	@Override
	public void onClick(View v) {
		// Cancel returns before any request is made. Any other id falls through to the request
		// with type unchanged.
		switch (v.getId()) {
		case R.id.cancel:
			dismiss();
			return;
		case R.id.aliPay:
			type = ALIPAY;
			Tools.toast("正在启动支付宝,请稍候...");
			break;
		case R.id.wx:
			type = WX;
			Tools.log("正在启动微信支付,请稍候...");
			break;
		default:
			break;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("amount", amount);
		// The popup closes right after posting; the reply is handled later in onResult.
		postDatas("http://api.example/pay/initial", params);
		dismiss();
	}

	@Override
	public void onResult(String url, Response response) throws Exception {
		// Any type other than WX, including the starting value 0, takes the Alipay path.
		if (type == WX) {
			payWX(response.getData());
		} else {
			// The Alipay call runs on a worker thread, and any exception thrown there is only
			// logged, with no message shown to the user.
			ThreadWorker.execute(new Runnable() {
				public void run() {
					try {
						aliPay(response.getData());
					} catch (Exception e) {
						Tools.log(e.toString());
					}
				}
			});
		}
	}

	@Override
	public void onFail(String url, String message, Response response) {
		super.onFail(url, message, response);
		Tools.toast(context, message);
	}

	public void payWX(String result) throws Exception {
		iwxApi = WXAPIFactory.createWXAPI(context, null);
		// The reply data holds a "wechat" field whose text is itself JSON, so it is parsed twice.
		// A missing field becomes an empty string through optString.
		JSONObject wx = new JSONObject(new JSONObject(result).optString("wechat"));
		PayReq request = new PayReq();
		request.sign = wx.optString("sign");
		request.appId = wx.optString("appid");
		request.nonceStr = wx.optString("noncestr");
		request.prepayId = wx.optString("prepayid");
		request.timeStamp = wx.optString("timestamp");
		request.partnerId = wx.optString("partnerid");
		request.packageValue = wx.optString("package");
		// The request is sent only if registering the appId succeeds; otherwise nothing happens
		// and nothing is shown.
		if (iwxApi.registerApp(request.appId)) {
			Tools.log("注册APPID成功");
			Tools.log("发送请求状态:" + iwxApi.sendReq(request));
		}
	}

	public void aliPay(String result) throws Exception {
		PayTask payTask = new PayTask(context);
		String alipay = new JSONObject(result).optString("alipay");
		// The pay result string is wrapped in AliPayResult and sent as a Message, so the toasts
		// and finish() run on the handler's thread, not the worker thread.
		String orderInfo = payTask.pay(alipay, true);
		Message msg = new Message();
		msg.obj = new AliPayResult(orderInfo);
		myHandler.sendMessage(msg);
	}

	/**
	 * This Handler is bound to the Looper of the thread that built the popup, which is where
	 * Alipay results are shown.
	 */
	private Handler myHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj == null) {
				Tools.toast("支付失败");
			} else {
				AliPayResult payResult = (AliPayResult) msg.obj;
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Tools.toast(context, "支付成功");
					// On success the host activity is closed, not just the popup.
					context.finish();
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Tools.toast(context, "支付结果确认中");
					} else {
						// 其他值判断为支付失败
						Tools.toast(context, "支付失败 " + payResult.getMemo());
					}
				}
			}
			return false;
		}
	});

}
