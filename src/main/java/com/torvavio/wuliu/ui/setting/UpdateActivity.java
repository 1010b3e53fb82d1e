/*
 * Shows whether a newer app version exists and drives its download and install through
 * UpdateManager, whose results come back through the UpdateCallback methods. onCreate starts the
 * check, and checkUpdateCompleted either shows the new version, its feature text and an update
 * button, or shows the current version. Pressing the button opens a horizontal progress dialog and
 * starts the download. Progress callbacks move the bar, and completion either installs or reports
 * failure. Resume and pause also report page views and time to MobclickAgent.
 */
package com.torvavio.wuliu.ui.setting;

import android.Manifest;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.tools.UpdateManager;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public class UpdateActivity extends BaseActivity implements UpdateManager.UpdateCallback{
	@InjectView(id = R.id.bt_update)
	private Button bt_update;
	@InjectView(id = R.id.new_version)
	private TextView new_version;
	@InjectView(id = R.id.newfeature)
	private TextView newfeature;
	
	private ProgressDialog updateProgressDialog;
	
	private UpdateManager mUpdateManager;
	
	@Inject
	private UserPerference userPerference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updeta);
		checkUpdate();
	}
	/**
	 * 检查更新
	 */
	private void checkUpdate() {
		String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
		// The update check starts right after this request without waiting for the permission
		// result, which arrives under request code 8.
		requestPermission(permissions, 8);
		mUpdateManager = new UpdateManager(this, this);
		mUpdateManager.checkUpdate();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onPageStart and onPageEnd must use the same page name so the analytics pair matches.
		MobclickAgent.onPageStart("SplashScreen"); //统计页面
		MobclickAgent.onResume(this); //统计时长
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo) {
		if (hasUpdate) {
			new_version.setText("有新版本: 示例物流 " +mUpdateManager.getNewVersionName());
			findViewById(R.id.newfeature).setVisibility(View.VISIBLE);
			findViewById(R.id.bt_update).setVisibility(View.VISIBLE);
			newfeature.setText(mUpdateManager.getUpdateInfo());
			// The click listener is attached only when an update exists, and the button is hidden
			// otherwise.
			bt_update.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updateProgressDialog = new ProgressDialog(UpdateActivity.this);
					updateProgressDialog.setMessage("示例物流" + mUpdateManager.getNewVersionName() + "版本更新");
					updateProgressDialog.setIndeterminate(false);
					updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// With max 100, progress values are read on a 0–100 scale, for example 45
					// fills 45% of the bar.
					updateProgressDialog.setMax(100);
					updateProgressDialog.setProgress(0);
					updateProgressDialog.show();
			
					mUpdateManager.downloadPackage();
				}
			});
		} else {
			new_version.setText("已是最新版:示例物流 " +mUpdateManager.getCurVersionName());
			findViewById(R.id.bt_update).setVisibility(View.GONE);
			findViewById(R.id.newfeature).setVisibility(View.GONE);
		}
	}
	@Override
	public void downloadProgressChanged(int progress) {
		// The guard covers callbacks that arrive before the button has created the dialog or after
		// it has closed.
		if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
			updateProgressDialog.setProgress(progress);
		}
	}
	@Override
	public void downloadCanceled() {
		Tools.log("downloadCanceled_s");
		
	}
	@Override
	public void downloadCompleted(Boolean success, CharSequence errorMsg) {
		if (success) {
			// On success the dialog stays open while UpdateManager performs the install.
			mUpdateManager.update();
		}else {
			toast("在线更新异常，请到应用市场下载更新！");
			// Dismissing here relies on the dialog that the button click created before
			// downloadPackage was called.
			updateProgressDialog.dismiss();
		}
		
	}
}
