/*
 * Runs a DhNet file upload behind a non-cancelable progress dialog. Files are staged into DhNet's
 * file map with addFile. upload then shows the dialog and starts a NetTask, whose callbacks update
 * the percentage, turn the final response into an ImageBean list, or send failures through
 * dealFailTask. The success path, the non-200 path and dealFailTask dismiss the dialog and notify
 * OnUploadCallback. Pressing Back cancels the request and closes the dialog.
 */
package com.torvavio.wuliu.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.ImageBean;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.MsgShowTools;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileUtil {
	@InjectView(layout=R.layout.popup_upload_dialog)
	private View root;
	@InjectView(id=R.id.tv_progress,inView="root")
	private TextView tvProgress;
	private DhNet dnet;
	private Dialog dialog = null;
	public UploadFileUtil(Activity context) {
		dialog = new Dialog(context, R.style.dialogTheme);
		Window window = dialog.getWindow();
		dialog.setCancelable(false);
		// Fills root and tvProgress from the annotations. It must run before setContentView(root),
		// or root would still be null there.
		InjectUtil.inject(this);
		window.setContentView(root);
		// Default endpoint, which setUploadUrl can replace.
		dnet = new DhNet("http://image.appvendor.example/systems/image");
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					dnet.cancel(true);
					dialog.dismiss();
				}
				// Returning false lets the dialog still handle the key in its usual way.
				return false;
			}
		});
	}
	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}
	public void setUploadUrl(String url) {
		dnet.setUrl(url);
	}
	public void clear() {
		dnet.clear();
	}
	public void addFile(String name, File file) {
		dnet.addFile(name, file);
	}
	public Map<String, File> getFiles() {
		return dnet.getFiles();
	}
	public void setMethod(String method) {
		dnet.setMethod(method);
	}
	public void setProgress(int progress) {
		// Values above 100 are shown as 99, so 101 displays as "99%".
		if (progress > 100)
			progress = 99;
		tvProgress.setText("正在上传\n" + progress + "%");
	}
	public int getFilesCount() {
		return dnet.getFiles().size();
	}
	public void removeFile(String fileName) {
		dnet.getFiles().remove(fileName);
	}
	public void clearFiles() {
		dnet.getFiles().clear();
	}
	public boolean isNeedUpLoad() {
		if (dnet.getFiles().size() > 0) {
			return true;
		}
		return false;
	}
	public interface OnUploadCallback {
		public void onSuccess(List<ImageBean> imageBean, Response response);
		public void onFailUploadFile(String msg);
		public void onFilesEmpty();
	}
	public void upload(final OnUploadCallback callback) {
		// Cancels any earlier task on this DhNet before a new one starts.
		dnet.cancel(false);
		// With no staged files and a callback set, the callback gets onFilesEmpty, and no dialog
		// or request follows.
		if (dnet.getFiles().size() == 0 && callback != null) {
			callback.onFilesEmpty();
			return;
		}
		showDialog();
		NetTask nt = new NetTask() {
			
			@Override
			public void doInUI(Response response, Integer transfer,
					int taskId) {
				
			}
			
			@Override
			public void onCode(Response response) {
				// A non-200 code shows a toast with that code, passes response.msg to the callback
				// and closes the dialog.
				if (response.code != 200) {
					MsgShowTools.toast("上传失败，请联系客服人员。" + "状态码:" + response.code);
					if (callback != null) {
						callback.onFailUploadFile(response.msg);
					}
					dismissDialog();
				}
			}
			
			@Override
			public void onError(Response response) {
				try {
					dealFailTask(response, callback);
				} catch (Exception e) {
					Tools.log("UploadFileUtil:" + e.toString());
				}
							
			}
			
			@Override
			public void doInUI(Response response, Integer transfer) {

				// The "uploading" bundle flag tells progress ticks apart from the final result.
				// False means the body is done and the response holds the server's answer.
				if (response.state == 0 || response.state == 200) {
					Boolean upload = (Boolean)response.getBundle("uploading");
					if (!upload) {
						dismissDialog();
						MsgShowTools.d("NetRequest", "uploadResult: " + response.result);
						List<ImageBean> imgs = response.getListFrom(ImageBean.class, "data");
						if (callback != null) {
							callback.onSuccess(imgs, response);
						}
					} else {
						long length = (Long) response.getBundle("length");
						long total = (Long) response.getBundle("total");
						// For example, 300000 of 1200000 bytes gives 25.0, shown as "25%".
						double currentProgress = (double)length/total * 100;
						setProgress((int)currentProgress);
					}
				} else {
					try {
						dealFailTask(response, callback);
					} catch (Exception e) {
						Tools.log("UploadFileUtil:" + e.toString());
					}
				}

			}
		};
		dnet.upload(nt);
	}
	/**
	 * Parses response.result as JSON and overwrites response.code with the body's code. For three
	 * known codes it appends a fixed message, then shows a toast, reports the text and closes the
	 * dialog. If the result is not JSON it throws JSONException, which both callers only log.
	 */
	public void dealFailTask(Response response, OnUploadCallback callback) throws JSONException {
		JSONObject obj = new JSONObject(response.result);
		String msg = obj.optString("msg");
		response.code = obj.optInt("code");
		switch (response.code) {
			case 1813:
				msg += "网络出错，请检查网络!";
				break;
			case 1814:
				msg += "任务已取消";
				break;
			case 1811:
				msg += "没有可用的网络，请检查网络!";
				break;
		}
		MsgShowTools.toast(msg);
		Tools.log("msg==" + msg);
		if (callback != null)
			callback.onFailUploadFile(msg);
		dismissDialog();
	}
	public void dismissDialog() {
	    try {
	      if ((this.dialog != null) && (this.dialog.isShowing())) {
	        this.dialog.dismiss();
	      }
	    }
	    catch (Throwable e) {
	      e.printStackTrace();
	      // Drops the reference after a failure, so later showDialog and dismissDialog calls do
	      // nothing.
	      this.dialog = null;
	    }
  	}
	public void showDialog() {
	    try {
	      if ((this.dialog != null) && (!this.dialog.isShowing())) {
	        this.dialog.show();
	      }
	    }
	    catch (Throwable e) {
	      e.printStackTrace();
	      this.dialog = null;
	    }
  	}
}
