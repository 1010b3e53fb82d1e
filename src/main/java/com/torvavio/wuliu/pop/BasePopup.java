/*
 * Base for full-screen popups with a transparent background, whose root is the inflated popup_base
 * layout; subclasses add their own layouts into that root through setContentView(int). Each popup
 * also owns a NetPrompt, tied to the activity's netprompt_root view, and a NetRequest that is not
 * reloadable and reports back to the popup itself. Subclasses therefore override the empty
 * INetResult methods and call the getDatas/postDatas/putDatas/patchDatas/deleteDatas helpers,
 * which all use the four-argument invoke. Choices made in a popup leave through PopupCallback via
 * callCallback or onClearParams, and both dismiss the popup.
 */
package com.torvavio.wuliu.pop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.net.INetResult;
import com.torvavio.wuliu.net.NetPrompt;
import com.torvavio.wuliu.net.NetRequest;
import com.torvavio.wuliu.tools.DataCacheManager;
import com.torvavio.wuliu.tools.ResourceUtils;

import java.util.Collection;
import java.util.Map;

import net.duohuo.dhroid.net.Response;

public class BasePopup extends PopupWindow implements INetResult{
	protected PopupCallback callback;
	protected DataCacheManager dataCache = DataCacheManager.getInstance();
	protected ViewGroup popContent;
	/**
	 * Read at each tap on the root, so a change made after construction takes effect on the next
	 * tap.
	 */
	protected Boolean dismissOnTouch = true;

	protected NetPrompt netPrompt;
	protected NetRequest netRequest;

	protected Activity context;

	@SuppressLint("InflateParams")
	public BasePopup(Activity context) {
		// MATCH_PARENT in both directions makes the root cover the screen, so a tap outside the
		// child content lands on popContent's click listener.
		super(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		this.context = context;
		popContent = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.popup_base, null);		
		// Uses PopupWindow's setContentView(View). The setContentView(int) further down is a
		// separate overload that inflates child layouts into popContent.
		super.setContentView(popContent);
		setBackgroundDrawable(new ColorDrawable(ResourceUtils.getColor(R.color.transparent)));
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		
		// The prompt is bound to a view found in the activity, not in the popup, so loading and
		// reload prompts appear in the activity's layout.
		netPrompt = new NetPrompt(context, context.findViewById(R.id.netprompt_root));
		netRequest = new NetRequest(this, netPrompt);
		// Because reloadable is false, failUrls stays empty and no-connection errors do not
		// register with NetworkStateReceiver.
		netRequest.setReloadable(false);
		
		popContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any tap on the root that no child consumes closes the popup while dismissOnTouch
				// is true.
				if (dismissOnTouch) {
					dismiss();
				}
			}
		});
	}

	public Boolean getDismissOnTouch() {
		return dismissOnTouch;
	}

	public void setDismissOnTouch(Boolean dismissOnTouch) {
		this.dismissOnTouch = dismissOnTouch;
	}

	/**
	 * 在Activity顶部显示界面
	 */
	public void showAtTop() {
		try {
			// Any exception from showAtLocation is caught and printed, so a show that fails leaves
			// the popup hidden without the caller being told.
			showAtLocation(popContent, Gravity.TOP, 0, 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在Activity中间显示界面
	 */
	public void showAtCenter() {
		try {
			showAtLocation(popContent, Gravity.CENTER, 0, 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在Activity底部显示界面
	 */
	public void showAtBottom() {
		try {
			showAtLocation(popContent, Gravity.BOTTOM, 0, 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置popup_base的padding
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		popContent.setPadding(left, top, right, bottom);
	}

	/**
	 * 将子界面布局添加到主界面中
	 */
	public View setContentView(int layoutRes) {
		// Because a non-null root is given, LayoutInflater attaches the new layout and returns
		// popContent itself, not the inflated child.
		return LayoutInflater.from(context).inflate(layoutRes, popContent);
	}

	public ViewGroup getRootView() {
		return popContent;
	}

	public <T extends View> T findById(int id) {
		// Unchecked cast: if the view's class does not match, the ClassCastException is thrown
		// where the caller assigns the result.
		return (T)popContent.findViewById(id);
	}

	protected void callCallback(int id, String textToShow, String value) {
		// With no callback set, nothing is reported and the popup stays open.
		if (callback != null) {
			callback.onCallback(id, textToShow, value);
			dismiss();
		}
	}

	protected void onClearParams(){
		// Unlike callCallback, this needs setCallback to have been called first.
		callback.onClearParams();
		dismiss();
	}
	public void setCallback(PopupCallback callback) {
		this.callback = callback;
	}

	public interface PopupCallback {
		public void onCallback(int id, String text, String value);
		public void onClearParams();
	}
	
	public void getDatas(String url){
		// The request helpers all go through the four-argument invoke, so results arrive via
		// onResult, the three-argument onFail and onNoConnect, never through the taskId variants.
		netRequest.invoke("GET", url, null, true);
	}
	
	public void getDatas(String url, Map<String,Object> params){
		netRequest.invoke("GET", url, params, true);
	}
	
	public void getDatas(String url, Map<String,Object> params, boolean isShowLoading){
		netRequest.invoke("GET", url, params, isShowLoading);
	}
	
	public void postDatas(String url){
		netRequest.invoke("POST", url, null, true);
	}
	
	public void postDatas(String url, Map<String,Object> params){
		netRequest.invoke("POST", url, params, true);
	}
	
	public void postDatas(String url, Map<String,Object> params, boolean isShowLoading){
		netRequest.invoke("POST", url, params, isShowLoading);
	}

	public void putDatas(String url){
		netRequest.invoke("PUT", url, null, true);
	}
	
	public void putDatas(String url, Map<String,Object> params){
		netRequest.invoke("PUT", url, params, true);
	}
	
	public void putDatas(String url, Map<String,Object> params, boolean isShowLoading){
		netRequest.invoke("PUT", url, params, isShowLoading);
	}

	public void patchDatas(String url){
		netRequest.invoke("PATCH", url, null, true);
	}
	
	public void patchDatas(String url, Map<String,Object> params){
		netRequest.invoke("PATCH", url, params, true);
	}
	
	public void patchDatas(String url, Map<String,Object> params, boolean isShowLoading){
		netRequest.invoke("PATCH", url, params, isShowLoading);
	}	
	
	public void deleteDatas(String url){
		netRequest.invoke("DELETE", url, null, true);
	}
	
	public void deleteDatas(String url, Map<String,Object> params){
		netRequest.invoke("DELETE", url, params, true);
	}
	
	public void deleteDatas(String url, Map<String,Object> params, boolean isShowLoading){
		netRequest.invoke("DELETE", url, params, isShowLoading);
	}	
	
	@Override
	public void onResult(String url, Response response) throws Exception {
		
	}

	@Override
	public void onReload(Collection<String> failUrls) {
		
	}

	@Override
	public void onFail(String url, String message, Response response) {
		
	}

	@Override
	public void onFail(String url, String message, Response response,
			int taskId) {
		
	}

	@Override
	public void onSuccess(String url, Response response) {
		
	}

	@Override
	public void onSuccess(String url, Response response, int taskId) {
		
	}

	@Override
	public void onNoConnect(String url) {
		
	}
	
}
