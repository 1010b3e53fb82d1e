/*
 * Wraps DhNet HTTP calls for one screen or popup, sending every outcome to a single INetResult and
 * driving a NetPrompt for the loading, no-connection and reload states. Each invoke builds a
 * DhNet, keeps it in dNetList so close() can cancel it, and shows the loading prompt if asked.
 * When the response arrives, status 200 goes to a success callback, 401 (and 403 in the
 * four-argument form) opens LoginActivity and logs out, and other results go to onFail. When
 * reloadable is set, failed URLs collect in failUrls, and a no-connection error registers this
 * object with NetworkStateReceiver. Regaining the network, or pressing the prompt's reload button,
 * then calls reloadDatas, which passes failUrls to onReload.
 */
package com.torvavio.wuliu.net;

import android.content.Intent;

import com.torvavio.wuliu.App;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.setting.LoginActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.duohuo.dhroid.ioc.IocContainer;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

public class NetRequest implements NetworkStateReceiver.INetworkStateListener{

	/**
	 * Each DhNet made by invoke is added here and is read only by close(). Nothing removes
	 * entries, so the list grows for as long as this object lives.
	 */
	private List<DhNet> dNetList = new ArrayList<DhNet>();
	private boolean reloadable = false; // 是否是可重新加载的
	/**
	 * Defaults to INetResult.empty rather than null, so the default constructor still leaves a
	 * callback that the response handlers can call.
	 */
	private INetResult netResult = INetResult.empty;
	protected NetPrompt netPrompt = NetPrompt.empty();
	/**
	 * URLs that failed while both isShowLoading and reloadable were true. A later 200 for the same
	 * URL removes it. onReload receives this live set itself, not a snapshot.
	 */
	protected Set<String> failUrls = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Static, so it is one map keyed by URL that every NetRequest instance shares.
	 */
	public static Map<String, Integer> httpMap = new HashMap<String, Integer>();

	public NetRequest() {
		
	}
	
	/**
	 * The prompt's reload button is wired to reloadDatas, so pressing it hands failUrls to the
	 * callback.
	 */
	public NetRequest(INetResult netResult, NetPrompt netPrompt) {
		this.netResult = netResult;
		this.netPrompt = netPrompt;
		this.netPrompt.setCallback(new NetPrompt.ReloadCallback() {
			@Override
			public void reload() {
				reloadDatas();
			}
		});		
	}
	

	/**
	 * Sends params as given, without the Tools.getEncryptParams step of the other overload. It
	 * reports success and HTTP failures through the callbacks that carry taskId, which is passed
	 * to execute and handed back in doInUI.
	 */
	public void invoke(final String httpMethod, final String url,
			Map<String, Object> params, final int taskId, final boolean isShowLoading) {
		DhNet dNet = new DhNet(url).setMethod(httpMethod).setParams(params);
		// 将DhNet添加到网络Task队列,页面关闭时统一取消
		dNetList.add(dNet);
		if (isShowLoading) {
			netPrompt.showLoading(isShowLoading);
		}
		dNet.execute(new NetTask() {
			@Override
			public void doInUI(Response response, Integer transfer, int taskId) {
				// Runs whether or not isShowLoading was set, so a prompt left over from another
				// call on the same NetPrompt is hidden too.
				netPrompt.dismissLoading();
				// Stamps the HTTP method on the response so the callbacks can tell, for example, a
				// GET result from a POST result for the same URL.
				response.method = httpMethod;
				if (response.state == 200) {
					failUrls.remove(url);
					netResult.onSuccess(url, response, taskId);
				} else {
					// This overload handles only 401 here; a 403 goes to onFail. If App.instance
					// is null, a 401 also falls through to onFail.
					if (netResult != null && App.instance != null && response.state == 401) {
						Intent i = new Intent(App.instance, LoginActivity.class);
						// The flag is required because the activity is started from the
						// application context rather than from an Activity.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						App.instance.startActivity(i);
						UserPerference perference = IocContainer.getShare().get(UserPerference.class);
				    	perference.logOut();
				    	Tools.toast("请登录账号");
					} else {
						// The URL is remembered for reload only when the reload UI is actually
						// shown, which needs both flags.
						if (isShowLoading && reloadable) {
							netPrompt.showReload();
							failUrls.add(url);
						}
						netResult.onFail(url, response.getMsg(), response, taskId);						
					}
				}
			}

			@Override
			public void onError(Response response) {
				netPrompt.dismissLoading();
				response.method = httpMethod;
				if (response.code == 1811) {// 无网络连接
					if (isShowLoading) {
						netPrompt.showNoConn();
					}
					netResult.onNoConnect(url);
					// register ignores a listener already in the list, so repeated no-connection
					// errors add this object only once.
					if (reloadable) {
						NetworkStateReceiver.register(NetRequest.this);
					}
				} else {
					if (isShowLoading && reloadable) {
						netPrompt.showReload();
					}
					// The three-argument onFail is used even in this taskId overload. Unlike an
					// HTTP failure in doInUI, an error here does not add the URL to failUrls.
					netResult.onFail(url, response.msg, response);
				}
			}

			// Left empty; in this overload all result handling is in the taskId variant above.
			@Override
			public void doInUI(Response response, Integer transfer) {

			}
		}, taskId);
	}

	/**
	 * isShowLoading controls whether the loading prompt is shown and whether reload UI may appear.
	 */
	public void invoke(final String httpMethod, final String url,
			Map<String, Object> params, final boolean isShowLoading) {
		// Params go through Tools.getEncryptParams before sending, and results come back through
		// onResult and the three-argument onFail, with no taskId.
		DhNet dNet = new DhNet(url).setMethod(httpMethod).setParams(Tools.getEncryptParams(params));
		// 将DhNet添加到网络Task队列,页面关闭时统一取消
		dNetList.add(dNet);
		if (isShowLoading) {
			netPrompt.showLoading(isShowLoading);
		}
		dNet.execute(new NetTask() {

			@Override
			public void onCode(Response response) {
				super.onCode(response);
				// A -100 code reports onFail here as well, so a callback may also get onFail from
				// onError for the same call.
				if (response.code == -100) {
					netResult.onFail(url, response.msg, response);
				}
			}

			// Left empty here; this overload handles results in the two-argument doInUI below.
			@Override
			public void doInUI(Response response, Integer transfer, int taskId) {

			}

			@Override
			public void onError(Response response) {
				netPrompt.dismissLoading();
				response.method = httpMethod;
				if (response.code == 1811) {// 无网络连接
					if (isShowLoading) {
						netPrompt.showNoConn();
					}
					netResult.onNoConnect(url);
					if (reloadable) {
						NetworkStateReceiver.register(NetRequest.this);
					}
				} else {
					if (isShowLoading && reloadable) {
						netPrompt.showReload();
					}
					netResult.onFail(url, response.msg, response);					
				}
			}

			@Override
			public void doInUI(Response response, Integer transfer) {
				netPrompt.dismissLoading();
				response.method = httpMethod;
				if (response.state == 200) {
					failUrls.remove(url);
					// onResult may throw. The exception is only logged, so it does not reach
					// onFail, and the URL has already been removed from failUrls.
					try {
						netResult.onResult(url, response);
					} catch (Exception e) {
						Tools.log("NetRequest_url:\n" +e.toString());
					}
				} else {
					if (netResult != null && App.instance != null && (response.state == 401 || response.state == 403)) {
						Intent i = new Intent(App.instance, LoginActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						App.instance.startActivity(i);
						UserPerference perference = IocContainer.getShare().get(UserPerference.class);
				    	perference.logOut();
				    	try {
				    		// The toast shows the "error" field of the JSON body. If the body is
				    		// not JSON, the exception is logged and no toast appears.
				    		Tools.toast(new JSONObject(response.result).optString("error"));						
						} catch (Exception e) {
							Tools.log(e.toString());
						}
					} else {
						if (isShowLoading && reloadable) {
							netPrompt.showReload();
							failUrls.add(url);							
						}
			    		// With the entry just set to 1, the check below takes the else branch. The
			    		// entry is removed again, and onFail is called once with the chosen
			    		// message.
			    		httpMap.put(url, 1);
			    		if(httpMap.get(url) == 2){
			    			httpMap.put(url, httpMap.get(url) + 1);
			    		} else {
			    			httpMap.remove(url);
			    			String msg = response.getMsg();
			    			try {
								// Prefers the response message; if it is blank, the "error" field
								// of the JSON body is used, and a body that is not JSON is logged
								// and leaves the blank message.
								if(response.getMsg().trim().length() != 0){
			    					msg = response.getMsg();
			    				} else {
			    					msg = new JSONObject(response.result).optString("error");		
			    				}
							} catch (Exception e) {
								Tools.log("Exception:" + e.toString());
							}
			    			netResult.onFail(url, msg, response);
			    		}					
					}
				}
			}
		});
	}
	
	@Override
	public void onNetworkAvailable() {
		// While a request is still loading, this object stays registered, so the reload happens on
		// a later broadcast once loading has finished.
		if (!netPrompt.isLoading()) {
			NetworkStateReceiver.unRegister(this);
			reloadDatas();
		}
	}

	/**
	 * 设置网络回调接口
	 */
	public void setCallback(INetResult netResult) {
		this.netResult = netResult;
	}

	public INetResult getCallback() {
		return netResult;
	}
	
	/**
	 * 设置重新加载的回调
	 * 
	 * @param reloadCallback
	 */
	public void setReloadCallback(NetPrompt.ReloadCallback reloadCallback) {
		// Replaces the callback set by the two-argument constructor, so the prompt's reload button
		// no longer calls reloadDatas.
		netPrompt.setCallback(reloadCallback);
	}

	/**
	 * 设置数据是否可以重新加载
	 */
	public void setReloadable(boolean reloadable) {
		// The flag is read when each response arrives, not when invoke is called, so a change also
		// affects requests already in flight.
		this.reloadable = reloadable;
	}

	/**
	 * Hides the prompt first, then hands over the live failUrls. Entries stay there until a 200
	 * response for that URL removes them.
	 */
	private void reloadDatas() {
		netPrompt.unShowPrompt();
		netResult.onReload(failUrls);
	}

	/**
	 * Unregisters from network broadcasts so no reload fires after close. dNetList is not cleared,
	 * so calling close again walks the same requests.
	 */
	public void close() {
		NetworkStateReceiver.unRegister(this);
		for (DhNet dnet : dNetList) {
			// Only GET requests are cancelled; requests with other methods are left running.
			if (dnet != null && "GET".equals(dnet.getMethod())) {
				dnet.cancel(true);
			}
		}
	}

	/**
	 * Returns a new, unconfigured DhNet on each call, not one of the requests held in dNetList.
	 */
	public DhNet getdNet() {
		return new DhNet();
	}
	
	
	


}
