/*
 * Shows one of several server-backed lists on a single screen, picking the list by titleId.
 * onCreate lays out the screen, then init picks an adapter and empty-list text for titleId and
 * sets up the title-bar right button through changeTitleControl. The adapter is then bound to
 * vlist and refreshed. If no adapter was chosen, the screen closes at once. The right button
 * either opens an add screen or sends a bulk request. onResult reads the server replies and
 * refreshes the list or shows the tip banner.
 */
package com.torvavio.wuliu.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.adapter.DistributeCarAdapter;
import com.torvavio.wuliu.adapter.DistributeDriverAdapter;
import com.torvavio.wuliu.adapter.FinancialRecordAdapter;
import com.torvavio.wuliu.adapter.GoodsCenterAdapter;
import com.torvavio.wuliu.adapter.HistoryGoodsAdapter;
import com.torvavio.wuliu.adapter.MyMsgAdapter;
import com.torvavio.wuliu.adapter.OfferAdapter;
import com.torvavio.wuliu.adapter.PopupHistoryGoodsAdapter;
import com.torvavio.wuliu.adapter.PopupProtocolWayAdapter;
import com.torvavio.wuliu.adapter.ProtocolWayAdapter;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.eventbus.EventInjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.wiget.MarqueeTextView;
import net.duohuo.dhroid.wiget.VListView;

@SuppressLint("InflateParams")
public class VListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * List view that init configures (empty text, divider) and onCreate binds to the adapter.
	 */
	@InjectView(id = R.id.listView)
	protected VListView vlist;
	/**
	 * Set only by init; stays null for any titleId without a case there, and then onCreate calls
	 * finish.
	 */
	private NetAdapter<?> adapter;
	@Inject
	private UserPerference userPerference;
	/**
	 * Injected from the "driverId" extra, 0 when absent; the list_car case in init reads the extra
	 * straight from the intent instead.
	 */
	@InjectExtra(def = "0", name = "driverId")
	public Integer driverId;
	/**
	 * Injected from the "clickable" extra, false unless the five-argument start passes true.
	 */
	@InjectExtra(def = "false", name = "clickable")
	public Boolean clickable;
	/**
	 * Banner that showTip shows for a few seconds.
	 */
	@InjectView(id = R.id.tip)
	private MarqueeTextView tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before init, because init writes to vlist, which is bound from
		// this layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vlist);
		init();
		if (adapter == null) {
			finish();
		} else {
			// The adapter is given the list view first, then attached, then refreshed, so the
			// first load has a view to fill.
			adapter.setVListView(vlist);
			vlist.setAdapter(adapter);
			adapter.refresh();
		}
	}

	/**
	 * Each start variant packs its arguments into a Bundle; titleId, when given, decides which
	 * list init builds.
	 */
	public static void start(Activity from, int titleId) {
		Bundle extras = new Bundle();
		extras.putInt("titleId", titleId);
		Tools.startActivityForResult(from, VListActivity.class, extras);
	}

	public static void start(Activity from, Bundle extras) {
		Tools.startActivityForResult(from, VListActivity.class, extras);
	}

	public static void start(Activity from, Bundle extras, int reqCode) {
		Tools.startActivityForResult(from, VListActivity.class, extras, reqCode);
	}

	public static void start(Activity from, int titleId, int requestCode) {
		Bundle extras = new Bundle();
		extras.putInt("titleId", titleId);
		Tools.startActivityForResult(from, VListActivity.class, extras, requestCode);
	}

	public static void start(Activity from, int titleId, long userId) {
		Bundle extras = new Bundle();
		extras.putInt("titleId", titleId);
		extras.putLong("userId", userId);
		Tools.startActivityForResult(from, VListActivity.class, extras);
	}
	
	/**
	 * Sends a display title and the clickable flag along with titleId and userId, and sets
	 * "isSetTitleId" to false.
	 */
	public static void start(Activity from, String title, int titleId, long userId, boolean clickable) {
		Bundle extras = new Bundle();
		extras.putLong("userId", userId);
		extras.putInt("titleId",titleId);
		extras.putString("title", title);
		extras.putBoolean("clickable", clickable);
		extras.putBoolean("isSetTitleId", false);
		Tools.startActivityForResult(from, VListActivity.class, extras);
	}

	/**
	 * Opens the goods list with the route's place names and ids, through plain startActivity, so
	 * no result comes back to the caller.
	 */
	public static void startRecomGoods(Activity activity, String from, String to, int fromId, int toId) {
		Bundle extras = new Bundle();
		extras.putInt("titleId", R.string.list_goods);
		extras.putString("from", from);
		extras.putString("to", to);
		extras.putInt("fromId", fromId);
		extras.putInt("toId", toId);
		Tools.startActivity(activity, VListActivity.class, extras);
	}

	/**
	 * Maps titleId to an adapter and the text shown when the list is empty. Any titleId without a
	 * case, list_consignor included, leaves adapter null.
	 */
	private void init() {
		switch (titleId) {
		case R.string.list_offer:// 报价列表
			vlist.setEmptyText("\u60a8\u6682\u65f6\u6ca1\u6709\u6536\u5230\u62a5\u4ef7\u5355\uff01");
			adapter = new OfferAdapter(this);
			break;
		case R.string.my_msg:// 消息列表
			adapter = new MyMsgAdapter(this);
			vlist.setEmptyText("\u60a8\u76ee\u524d\u6ca1\u6709\u65b0\u7684\u6d88\u606f\u901a\u77e5\uff01");
			break;
		case R.string.list_goods:// 我的货物
			vlist.setEmptyText("\u8d27\u7269\u90fd\u5df2\u4e0a\u8def\u2026");
			adapter = new GoodsCenterAdapter(this);
			break;
		case R.string.list_driver:// 司机列表
			vlist.setEmptyText("\u6682\u65e0\u53f8\u673a");
			adapter = new DistributeDriverAdapter(context);
			break;
		case R.string.financial_record:// 财务记录
			adapter = new FinancialRecordAdapter(context);
			vlist.setEmptyText("\u60a8\u6682\u65f6\u6ca1\u6709\u8d22\u52a1\u8bb0\u5f55\uff01");
			break;
		case R.string.list_car:
			Bundle carExtra = getIntent().getExtras();
			vlist.setEmptyText("\u6682\u65e0\u8f66\u8f86");
			adapter = new DistributeCarAdapter(context);
			adapter.addParam("requestFrom", "order");
			// The server gets both ids in one value: a user id of 12 and a driver extra of 7 send
			// "12,7". If the extra is missing, getInt gives 0.
			adapter.addParam("userId", userPerference.getUserBean().id + "," + carExtra.getInt("driverId"));
			break;
		case R.string.history_goods:
			adapter = new HistoryGoodsAdapter(context);
			vlist.setEmptyText("\u60a8\u6682\u65f6\u6ca1\u6709\u5386\u53f2\u8bb0\u5f55\uff01");
			// The history and protocol-route lists get a 20-pixel gap between rows; the other
			// lists keep the layout's divider.
			vlist.setDividerHeight(20);
			break;
		case R.string.pro_way:
			adapter = new ProtocolWayAdapter(context);
			vlist.setEmptyText("\u60a8\u6682\u65e0\u53ef\u7528\u7684\u534f\u8bae\u7ebf\u8def\uff01");
			vlist.setDividerHeight(20);
			break;
		case R.string.popup_pro_way:
			adapter = new PopupProtocolWayAdapter(context);
			vlist.setEmptyText("\u60a8\u6682\u65e0\u53ef\u7528\u7684\u534f\u8bae\u7ebf\u8def\uff01");
			vlist.setDividerHeight(20);
			break;
		case R.string.popup_history_goods:
			adapter = new PopupHistoryGoodsAdapter(context);
			vlist.setEmptyText("\u60a8\u6682\u65f6\u6ca1\u6709\u5386\u53f2\u8bb0\u5f55\uff01");
			vlist.setDividerHeight(20);
			break;
		default:
			break;
		}
		// Runs for every titleId, including ones that got no adapter.
		changeTitleControl(titleId);
	}

	@Override
	public void onClick(View v) {
		// Only the title bar's right text is handled; it is wired to this listener in
		// changeTitleControl.
		switch (v.getId()) {
		case R.id.rightTxt:
			rightTextClick();
			break;
		default:
			break;
		}
	}

	/**
	 * Driver, car and consignor lists open an add screen. The message and finance lists send a
	 * bulk request, and its reply reaches onResult, which refreshes the list when the url matches.
	 */
	private void rightTextClick() {
		switch (titleId) {
		case R.string.list_driver:
			AddDriverActivity.start(context, false);
			break;
		case R.string.list_car:
			CarActivity.start(context, null);
			break;
		case R.string.list_consignor:
			Tools.startActivity(context, ConsignorActivity.class, R.string.add_consignor);
			break;
		case R.string.my_msg:
			getDatas("http://api.example/messages/all");
			break;
		case R.string.financial_record:
			getDatas("http://api.example/finances/all");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
		if (adapter != null) {
			// Event subscription is live only while the screen is in the foreground; onPause
			// removes it.
			EventInjectUtil.inject(adapter);
			// These four lists reload on every return to the screen, so items added on the add
			// screens appear. Because onResume also follows onCreate, they load twice on first
			// open.
			if (titleId == R.string.list_consignor || titleId == R.string.list_car || titleId == R.string.list_driver || titleId == R.string.list_goods) {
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
			// Pairs with the inject in onResume, so the adapter gets no events while paused.
			EventInjectUtil.unInject(adapter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void showTip() {
		// The visibility check stops a second timer from starting while the banner is up. Repeat
		// calls within 3000 ms therefore do not extend how long it shows.
		if (tip.getVisibility() != View.VISIBLE) {
			tip.setVisibility(View.VISIBLE);
			tip.postDelayed(new Runnable() {
				@Override
				public void run() {
					tip.setVisibility(View.GONE);
				}
			}, 3000);
		}
	}

	/**
	 * Gives the right text a label and this screen's click listener for the lists that have a
	 * right-button action. For other titles the button is left as it was.
	 */
	public void changeTitleControl(int titleId) {
		switch (titleId) {
		case R.string.list_driver:
		case R.string.list_car:
		case R.string.list_consignor:
			show(R.id.rightTxt);
			rightTxt.setText("添加");
			rightTxt.setOnClickListener(this);
			rightTxt.setVisibility(View.VISIBLE);
			break;
		case R.string.my_msg:
			show(R.id.rightTxt);
			rightTxt.setText("全部已读");
			rightTxt.setTextColor(Color.parseColor("#000000"));
			rightTxt.setVisibility(View.VISIBLE);
			rightTxt.setOnClickListener(this);
			break;
		case R.string.financial_record:
			show(R.id.rightTxt);
			rightTxt.setText("清空");
			rightTxt.setTextColor(Color.parseColor("#000000"));
			rightTxt.setVisibility(View.VISIBLE);
			rightTxt.setOnClickListener(this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResult(String url, Response response) throws Exception {
		// Replies are told apart by url substring, tested in this order. A quote PUT refreshes the
		// list and shows the tip. A GET to messages or finances refreshes it. A POST to a "quotes"
		// url only toasts and shows the tip, with no refresh.
		if (url.contains("http://api.example/inquirys")) {
			if (response.method == "PUT") {
				toast("发送报价成功");
				adapter.refresh();
				showTip();
			}
		} else if (url.contains("http://api.example/messages")) {
			if (response.method == "GET") {
				adapter.refresh();
			}
		} else if (url.contains("http://api.example/finances")) {
			if (response.method == "GET") {
				adapter.refresh();
			}
		}else if (url.contains("quotes")) {
			if (response.method == "POST") {
				toast("报价成功");
				showTip();
			}
		}
	}
}
