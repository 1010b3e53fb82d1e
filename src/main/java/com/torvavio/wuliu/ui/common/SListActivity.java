/*
 * Shows the user's cars, consignees or drivers in a code-built SListView, picked by titleId. The
 * network adapter gets the user id as its query parameter. init chooses the adapter, and initView
 * finishes the setup only when one was made. The "添加" title button opens the matching add screen
 * and then resets the list 500 ms later through MyHandler. The list refreshes on each resume and
 * after a DELETE result for its own type. A guide popup is shown once for the consignee and car
 * lists.
 */
package com.torvavio.wuliu.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.adapter.CarsAdapter;
import com.torvavio.wuliu.adapter.ConsignorAdapter;
import com.torvavio.wuliu.adapter.DriverAdapter;
import com.torvavio.wuliu.config.SettingPerference;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.pop.PopupLead;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import net.duohuo.dhroid.adapter.SNetAdapter;
import net.duohuo.dhroid.eventbus.EventInjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.thread.ThreadWorker;
import net.duohuo.dhroid.wiget.SListView;

/**
 * 收货人/车辆/司机列表
 */
@SuppressLint("InflateParams")
public class SListActivity extends BaseActivity implements View.OnClickListener {

	protected SListView slist;
	/**
	 * init sets this by titleId. It stays null for any other title, and then lifecycle methods
	 * skip it.
	 */
	private SNetAdapter<?> adapter;
	
	/**
	 * @InjectExtra 是从Intent中获取到对象的
	 *
	 */
	@InjectExtra(name = "userId")
	public Long userId;
	
	/**
	 * Reads false when the extra is absent.
	 */
	@InjectExtra(name = "clickable", def = "false")
	public Boolean clickable;
	
	@Inject
	private UserPerference userPerference;
	@Inject
	private SettingPerference settingPerference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list must exist before init runs, because init sets its empty text and may hide its
		// change button.
		slist = new SListView(context);
		setContentView(slist);
		initView();
	}

	private MyHandler handler;

	/**
	 * init() must come before the adapter is used. For an unknown titleId the adapter stays null
	 * and init() has called finish(), so nothing more is set up.
	 */
	private void initView() {
		init();
		if (adapter == null) {
			return;
		}
		changeTitleControl();
		adapter.setVListView(slist);
		slist.setAdapter(adapter);
		adapter.refresh();
		handler = new MyHandler();
	}

	/**
	 * Every case gets the current user's id from UserPerference. Cars also send requestFrom=self.
	 * Any other title finishes the activity.
	 */
	private void init() {
		switch (titleId) {
		case R.string.list_car:
			adapter = new CarsAdapter(this);
			adapter.addParam("userId", userPerference.getUserBean().id);
			adapter.addParam("requestFrom", "self");
			slist.setEmptyText("您暂时没有车辆");
			break;
		case R.string.list_consignor:
			adapter = new ConsignorAdapter(this);
			adapter.addParam("userId", userPerference.getUserBean().id);
			slist.setEmptyText("您暂时没有收货人");
			break;
		case R.string.list_driver:
			//司机不需要切换
			slist.getListView().hideChangeBtn();
			adapter = new DriverAdapter(this);
			adapter.addParam("userId", userPerference.getUserBean().id);
			slist.setEmptyText("您暂时没有司机");
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// onWindowFocusChanged fires on both gaining and losing focus. Setting and committing each
		// flag right away keeps each guide to a single showing.
		if (titleId.intValue() == R.string.list_consignor && !settingPerference.isShowLeadConsignor) {
			PopupLead pop = new PopupLead(this,
					R.drawable.pic_lead_list_consignor);
			pop.setDismissOnTouch(false);
			pop.showAtCenter();
			settingPerference.isShowLeadConsignor = true;
			settingPerference.commit();
		}
		if (titleId.intValue() == R.string.list_car && !settingPerference.isShowLeadCar) {
			PopupLead pop = new PopupLead(this, R.drawable.pic_lead_list_car);
			pop.setDismissOnTouch(false);
			pop.showAtCenter();
			settingPerference.isShowLeadCar = true;
			settingPerference.commit();
		}
	}

	@Override
	public void onClick(View v) {
		// isFastClick filters repeated taps, so one tap opens only one add screen.
		if (!isFastClick()) {
			switch (v.getId()) {
			case R.id.rightTxt:
				onClick();
				break;
			}
		}
	}

	private void onClick() {
		switch (titleId) {
		case R.string.list_car:
			CarActivity.start(context, null);
			break;
		case R.string.list_consignor:
			Tools.startActivity(context, ConsignorActivity.class,
					R.string.add_consignor);
			break;
		case R.string.list_driver:
			AddDriverActivity.start(context,false);
			break;
		}
		// The reset is scheduled right after starting the add screen.
		reset();
	}

	public void reset() {
		// Runs on a worker thread but only posts the message. MyHandler was built in initView on
		// the main thread, so the reset itself runs there. The button is wired only when initView
		// completed, so handler is set by then.
		ThreadWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					handler.sendEmptyMessageDelayed(0, 500);
				} catch (Exception e) {
					log(e.toString());
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
		if (adapter != null) {
			// This registration is paired with unInject in onPause.
			EventInjectUtil.inject(adapter);
			// All three titles that make an adapter pass this check, so each resume refreshes the
			// list. That includes the first resume, right after initView's refresh.
			if (titleId.intValue() == R.string.list_consignor || titleId.intValue() == R.string.list_car 
					|| titleId.intValue() == R.string.list_driver) {
				adapter.refresh();
			}
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
		if (adapter != null) {
			EventInjectUtil.unInject(adapter);
		}
		
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			slist.getListView().reset();
		}
	};

	public void changeTitleControl() {
		switch (titleId) {
		case R.string.financial_record:
			show(R.id.rightTxt);
			rightTxt.setText("清空");
			rightTxt.setTextColor(Color.parseColor("#000000"));
			rightTxt.setVisibility(View.VISIBLE);
			rightTxt.setOnClickListener(this);
			break;
		case R.string.list_car:
		case R.string.list_consignor:
		case R.string.list_driver:
			show(R.id.rightTxt);
			rightTxt.setText("添加");
			rightTxt.setOnClickListener(this);
			rightTxt.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * This overload starts without a request code. The next one passes reqcode through.
	 */
	public static void start(final Activity from, int titleId) {
		Bundle extras = new Bundle();
		extras.putInt("titleId", titleId);
		Tools.startActivityForResult(from, SListActivity.class, extras);
	}

	public static void start(final Activity from, int titleId, int reqcode) {
		Bundle extras = new Bundle();
		extras.putInt("titleId", titleId);
		Tools.startActivityForResult(from, SListActivity.class, extras, reqcode);
	}
	
	/**
	 * Results from the started screens are not handled here. The list refreshes in onResume
	 * instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onResult(String url, Response response) throws Exception {
		// A delete result for the list's own type shows a toast and reloads it.
		if (titleId.intValue() == R.string.list_car) {
			if (url.contains("http://api.example/cars") && response.method == "DELETE") {
				toast("删除车辆成功");
				adapter.refresh();
			}

		} else if (titleId.intValue() == R.string.list_driver) {
			if (url.contains("http://api.example/drivers") && response.method == "DELETE") {
				toast("删除司机成功");
				adapter.refresh();
			}
		}else if (titleId.intValue() == R.string.list_consignor) {
			if (url.contains("http://api.example/consignees") && response.method == "DELETE") {
				toast("删除收货人成功");
				adapter.refresh();
			}
		}
		// The list view is reset after every result, whatever its URL.
		slist.getListView().reset();
	}

}
