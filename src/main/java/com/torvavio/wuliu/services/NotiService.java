/*
 * A service base that, on every start, posts an ongoing notification and moves itself to the
 * foreground. Subclasses call unApplyNotiKeepMech when stopping to leave the foreground and remove
 * the notification.
 */
package com.torvavio.wuliu.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torvavio.wuliu.R;

/**
 * 后台定位服务的基类：启动时带通知转为前台服务，降低被系统回收的可能；子类停止时调用 unApplyNotiKeepMech。
 */
public class NotiService extends Service {

	private static final int NOTI_ID = 2001;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		applyNotiKeepMech();
		// START_STICKY asks the system to recreate the service after it is killed; that restart
		// runs onStartCommand again and restores the notification.
		return START_STICKY;
	}

	/**
	 * 显示常驻通知并转为前台服务
	 */
	public void applyNotiKeepMech() {
		Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle("物流助手")
				.setContentText("正在后台定位")
				.setSmallIcon(R.drawable.launcher)
				.setOngoing(true).build();
		// NOTI_ID identifies the notification, so a repeated start replaces it rather than adding
		// another.
		startForeground(NOTI_ID, notification);
	}

	/**
	 * 取消前台服务并移除通知
	 */
	public void unApplyNotiKeepMech() {
		// true also removes the notification.
		stopForeground(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
