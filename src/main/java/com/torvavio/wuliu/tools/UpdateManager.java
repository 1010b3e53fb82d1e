/*
 * Checks a version endpoint for a newer build of this app, downloads the package on a worker
 * thread, checks that its signature matches the installed app, and hands the file to the system
 * installer. checkUpdate sends a GET through NetRequest. onResult copies the JSON fields into
 * shared fields and compares the version code with the installed one. Results and download events
 * go as messages to updateHandler, which reads those shared fields and calls UpdateCallback.
 * download reads updateUrl, which only onResult sets, so downloadPackage relies on a finished
 * check. update opens the file that download saved.
 */
package com.torvavio.wuliu.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torvavio.wuliu.BuildConfig;
import com.torvavio.wuliu.net.INetResult;
import com.torvavio.wuliu.net.NetPrompt;
import com.torvavio.wuliu.net.NetRequest;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;

import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.thread.ThreadWorker;
import net.duohuo.dhroid.util.FileUtil;

import org.json.JSONObject;

public class UpdateManager implements INetResult {
	 private UpdateCallback callback;
	 /**
	  * Set to true by cancelDownload and read by the download loop after each written chunk. The
	  * constructor and downloadPackage reset it to false.
	  */
	 private Boolean canceled;

	 private static final int UPDATE_CHECK_COMPLETED = 1;
	 private static final int UPDATE_DOWNLOADING = 2;
	 private static final int UPDATE_DOWNLOAD_ERROR = 3;
	 private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
	 private static final int UPDATE_DOWNLOAD_CANCELED = 5;
	 /**
	  * Written by the worker thread before each UPDATE_DOWNLOADING message. The handler reads
	  * whatever value is current when it runs, not the value at send time.
	  */
	 private int progress;
	 private Boolean hasNewVersion;
	 private String newVersion;
	 private int newVersionCode;
	 private String curVersion;
	 private int curVersionCode;
	 private String updateInfo;
	 private String updateUrl;
	
	 protected Gson gson = new Gson();
	 protected NetPrompt netPrompt;
	 public static final String UPDATE_DOWNURL =   "http://www.appvendor.example/app/download/mengyouzhiyun.apk";
	
	 /**
	  * download writes this file under saveFolder, and update opens the same path.
	  */
	 public static final String UPDATE_SAVENAME = "mdt.apk";
	 private Context ctx;
	 private String saveFolder;

	 public UpdateManager(Context context, UpdateCallback callback) {
		ctx = context;
		this.callback = callback;
		canceled = false;
		saveFolder = FileUtil.getUpdateFilePath();
		netRequest = new NetRequest(this, NetPrompt.empty());
		netRequest.setReloadable(false);
		// Fills curVersion and curVersionCode from the package manager, or from BuildConfig if the
		// package lookup fails.
		getCurVersion();
	
	 }

	public String getNewVersionName() {
		return newVersion;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	public String getCurVersionName() {
		return this.curVersion;
	}

	 private void getCurVersion() {
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			curVersion = pInfo.versionName;
			curVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("update", e.getMessage());
			curVersion = BuildConfig.VERSION_NAME;
			curVersionCode = BuildConfig.VERSION_CODE;
		}
	}

	 public void checkUpdate() {
		// Reset first so that a failed or unparsable response reports no update.
		hasNewVersion = false;
	 	String url = "http://apiv2016.appvendor.example/systems/version";
	 	netRequest.invoke("GET", url, null,false);
	 }
	 @Override
		public void onResult(String requestUrl, Response response)
				throws Exception {
		 try { 
			 	JSONObject json = new JSONObject(response.getData());
			try {
				newVersionCode = json.optInt("verCode");
				newVersion = json.optString("verName");
				updateInfo = json.optString("updateInfo");
				updateUrl = json.optString("url");
				// For example, verCode 12 against installed 11 sets the flag. An equal code, or a
				// missing key (optInt gives 0), leaves it false.
				if (newVersionCode > this.curVersionCode)
					hasNewVersion = true;
			} catch (Exception e) {
				newVersionCode = -1;
				newVersion = "";
				updateInfo = "";
			}
		}catch (Exception e) {
			Tools.log(e.toString());
		}
		
		// Posted after both a parsed and an unparsable response, so the callback hears the end of
		// the check either way.
		updateHandler.sendEmptyMessage(UPDATE_CHECK_COMPLETED);
	 }
	 @Override
		public void onFail(String requestUrl, String failMsg, Response response) {
		 updateHandler.sendEmptyMessage(UPDATE_CHECK_COMPLETED);
	}
	
	 public void update() {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Points at the same saveFolder/UPDATE_SAVENAME file that download wrote.
		intent.setDataAndType(
				Uri.fromFile(new File(saveFolder, UPDATE_SAVENAME)),
				"application/vnd.android.package-archive");

		ctx.startActivity(intent);
	}

	/* 下载APK */
	 public void downloadPackage() {
		canceled = false;
		// Network and file work run off the caller's thread. Any exception, including the
		// signature failure, becomes UPDATE_DOWNLOAD_ERROR with the exception message as msg.obj.
		ThreadWorker.execute(new Runnable() {
				public void run() {
					try {
						download();
					} catch (Exception e) {
						e.printStackTrace();
						updateHandler.sendMessage(updateHandler
								.obtainMessage(UPDATE_DOWNLOAD_ERROR,
										e.getMessage()));
					}
				}
		});

	}

	 private void download() throws Exception {
		URL url = new URL(updateUrl);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.connect();
		int length = conn.getContentLength();
		InputStream is = conn.getInputStream();

		File apkFile = new File(saveFolder, UPDATE_SAVENAME);
		if (apkFile.exists()) {
			apkFile.delete();
		}

		FileOutputStream fos = new FileOutputStream(apkFile);

		int count = 0;
		boolean completed = false;
		byte[] buf = new byte[512];
		do {
			int numread = is.read(buf);
			count += numread;
			// Percentage of the advertised length. For example, 256000 of 1024000 bytes gives 25.
			progress = (int) (((float) count / length) * 100);

			// One progress message is posted per read of up to 512 bytes.
			updateHandler.sendMessage(updateHandler
					.obtainMessage(UPDATE_DOWNLOADING));
			// read returns -1 at end of stream, which is the only way to set completed.
			if (numread <= 0) {
				completed = true;
				break;
			}

			fos.write(buf, 0, numread);
		} while (!canceled);

		fos.close();
		is.close();

		// A cancelled download skips this block and leaves the partial file on disk.
		if (completed) {
			// The check runs before completion is announced, so update is only offered a package
			// signed like the installed one. A mismatch deletes the file and reports an error
			// instead.
			if (!hasSameSignature(apkFile)) {
				apkFile.delete();
				throw new Exception("安装包签名校验失败");
			}
			updateHandler
					.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
		}

		if (canceled)
			updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
	}

	 /**
	  * Returns true only when the archive parses, carries signatures, has this app's package name,
	  * and its signature array equals the installed one element by element, in the same order and
	  * count.
	  */
	 private boolean hasSameSignature(File apk) {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(
				apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !ctx.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	 /**
	  * Only raises the flag. The worker stops at its next loop check and then posts
	  * UPDATE_DOWNLOAD_CANCELED.
	  */
	 public void cancelDownload() {
		canceled = true;
	}

	 // Forwards check and download events to the callback on the UI thread
	 Handler updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case UPDATE_CHECK_COMPLETED: {

					callback.checkUpdateCompleted(hasNewVersion, newVersion);
					break;
				}
				case UPDATE_DOWNLOADING:
					callback.downloadProgressChanged(progress);
					break;
				case UPDATE_DOWNLOAD_ERROR: {

					callback.downloadCompleted(false, msg.obj.toString());
					break;
				}
				case UPDATE_DOWNLOAD_COMPLETED:
					callback.downloadCompleted(true, "");
					break;
				case UPDATE_DOWNLOAD_CANCELED:
					callback.downloadCanceled();
					break;

				}
			}
	};
	public interface UpdateCallback {
			void downloadProgressChanged(int progress);
	
			void checkUpdateCompleted(Boolean hasUpdate, CharSequence newVersion);
	
			void downloadCompleted(Boolean success, CharSequence errorMsg);

			void downloadCanceled();
	}
	protected NetRequest netRequest;

	/**
	 * Left empty. The class acts only on onResult and the three-argument onFail.
	 */
	@Override
	public void onReload(Collection<String> failUrls) {
		
		
	}

	@Override
	public void onFail(String requestUrl, String failMsg, Response response,
			int taskId) {
		
		
	}

	@Override
	public void onSuccess(String requestUrl, Response response, int taskId) {
		
		
	}

	@Override
	public void onSuccess(String requestUrl, Response response) {
		
		
	}

	@Override
	public void onNoConnect(String requestUrl) {
		
		
	}

}
