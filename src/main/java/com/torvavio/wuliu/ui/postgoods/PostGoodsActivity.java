/*
 * Lets a user fill in and submit a freight order. Pickup and unloading regions, detailed
 * addresses, contacts and history or protocol records are picked on other screens and come back
 * through onActivityResult. Goods name, quantity, pricing method and the loading and unloading
 * times, chosen on an animated wheel picker, are entered here. Chosen values collect in orderBean,
 * or in proBean when a protocol-price record is loaded, and a past order can replace orderBean to
 * refill the form. commit checks the form in order and copies it into orderBean; for a positive
 * quantity it asks the server for price and order number, and the reply in onResult opens
 * ConfirmOrder. A store checkbox either shows warehouse in/out options or, when no store account
 * is bound, a dialog that posts the binding request.
 */
package com.torvavio.wuliu.ui.postgoods;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.LocationBean;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.bean.PriceBean;
import com.torvavio.wuliu.bean.StoreBean;
import com.torvavio.wuliu.bean.TimeBean;
import com.torvavio.wuliu.bean.UserInfoBean;
import com.torvavio.wuliu.bean.waybean.ProtocolWayBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.dialog.InputDialog;
import com.torvavio.wuliu.tools.ResourceUtils;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.torvavio.wuliu.ui.common.ChooseAddressActivity;
import com.torvavio.wuliu.ui.common.DetailedAddressActivity;
import com.torvavio.wuliu.ui.common.SListActivity;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.widget.wheelview.OnWheelScrollListener;
import com.torvavio.wuliu.widget.wheelview.WheelView;
import com.torvavio.wuliu.widget.wheelview.adapter.NumericWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/**
 * Acts as listener for three roles: checkbox changes for the store option, scroll ends on the date
 * wheels, and clicks on the form buttons; each callback branches on the view id.
 */
public class PostGoodsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
		OnWheelScrollListener, View.OnClickListener {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; every value
	 * is distinct, so each result lands in exactly one case. InStore and OutStore are also sent to
	 * StoreHouse as its "type" extra.
	 */
	public static final int FromLocation = 1; // 提货地
	public static final int ToLocation = 2; // 卸货地
	public static final int Consignor = 3;// 收货人
	public static final int History = 4;// 历史订单
	public static final int ConsignorContact = 5;// 提货联系人
	public static final int ProtocolWay = 6;// 协议运价记录
	public static final int EtFrom = 7;
	public static final int EtTo = 8;
	public static final int InStore = 10;
	public static final int OutStore = 20;
	/**
	 * Assigned only inside commit; getPlans sends it as a request parameter and both ConfirmOrder
	 * launches pass it on.
	 */
	public static int priceMethod;
	/**
	 * Shown from onCheckedChanged when the user has no store uid; both of its callbacks are
	 * registered in initView.
	 */
	private InputDialog bindingStore;// 绑定仓储警告框
	@InjectView(id = R.id.from)
	private Button from;
	@InjectView(id = R.id.et_from)
	private Button et_from;
	@InjectView(id = R.id.to)
	private Button to;
	@InjectView(id = R.id.et_to)
	private Button et_to;
	@InjectView(id = R.id.goodsName)
	private EditText goodsName;
	@InjectView(id = R.id.goodsWeight)
	private EditText goodsWeight;
	@InjectView(id = R.id.chooseConsignor)
	private Button chooseConsignor;
	@InjectView(id = R.id.chooseConsignorContact)
	private Button chooseConsignorContact;
	@InjectView(id = R.id.userMark)
	private EditText userMark;
	@InjectView(id = R.id.cancel)
	private TextView cancel;
	@InjectView(id = R.id.pick)
	private TextView pick;
	@InjectView(id = R.id.loadingTime)
	private TextView loadingTime;
	@InjectView(id = R.id.unLoadingTime)
	private TextView unLoadingTime;
	@InjectView(id = R.id.choosePayModes)
	private Spinner choosePayModes;
	@InjectView(id = R.id.datePickLayout)
	private LinearLayout datePickLayout;
	@InjectView(id = R.id.datePick)
	private LinearLayout datePick;
	@Inject
	private UserPerference perference;
	@InjectView(id = R.id.chooseStoreHouse)
	private CheckBox chooseStoreHouse;
	@InjectView(id = R.id.protocol)
	private TextView protocol;
	@InjectView(id = R.id.btnLoadTime)
	private TextView btnLoadTime;
	@InjectView(id = R.id.btnUnLoadTime)
	private TextView btnUnLoadTime;
	/**
	 * Tells the pick button which label gets the wheel value: Loading writes loadingTime,
	 * UnLoading writes unLoadingTime. The time buttons in onClick set it just before the picker
	 * opens.
	 */
	private int whichOne = Loading;
	private static final int Loading = 1;
	private static final int UnLoading = 2;
	/**
	 * Both stay null until initWheelView runs on the first time-button click. That method makes
	 * unLoadingBean point to the same object as loadingBean, so the wheel edits that
	 * onScrollingFinished writes into loadingBean are what either label shows on pick.
	 */
	private TimeBean loadingBean, unLoadingBean;
	/**
	 * Mirrors whether the picker is open; startAnimation sets it as well, so passing the
	 * assignment's result keeps both in step.
	 */
	private boolean datePickShown = false;
	private static final String POSITION = "POSITION";
	/**
	 * Region ids and short address of the pickup place, copied from a picked location, a history
	 * order or a protocol record, and forwarded to DetailedAddressActivity when the detailed
	 * pickup address is edited.
	 */
	private int fProvinceId;
	private int fCityId;
	private int fCountyId;
	private int fCountryId;
	private String fShortAddress;
	/**
	 * Same set for the unloading place, forwarded when the detailed unloading address is edited.
	 */
	private int tProvinceId;
	private int tCityId;
	private int tCountyId;
	private int tCountryId;
	private String tShortAddress;
	private Bundle extra;
	private boolean getPlans = true;
	private List<PriceBean> plans = new ArrayList<>();
	private int method;
	/**
	 * Item id of the current spinner choice; commit passes it as the default when reading
	 * POSITION, so with nothing stored under that key the current selection decides.
	 */
	private int itemIdAtPosition;
	/**
	 * Assigned only in the spinner's selection callback; commit reads POSITION through it.
	 */
	protected SharedPreferences mSp;
	private SharedPreferences.Editor edit = null;
	private StoreBean bean;
	/**
	 * Filled from the plans reply, set to 0.0 when the field is absent; together with orderNo it
	 * is what ConfirmOrder receives.
	 */
	public double total_price;
	public String orderNo;
	protected OrderBean orderBean;
	private static int payModeIndex;
	/**
	 * Set to the latest instance in initView and handed out by getINSTANCE.
	 */
	private static PostGoodsActivity INSTANCE;
	/**
	 * Protocol-price record from the ProtocolWay result; its locations also satisfy the address
	 * checks in onClick and getPlans.
	 */
	private ProtocolWayBean proBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView works on the layout's views, so the layout is set first.
		setContentView(R.layout.activity_post_goods);
		initView();
		requestPermission(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
	}

	private void initView() {
		INSTANCE = this;
		orderBean = new OrderBean();
		proBean = new ProtocolWayBean();
		// Runs the hide path so the picker starts collapsed with datePickShown false; the hide
		// animation's end listener sets the view GONE.
		startAnimation(datePickShown = false);
		pick.setOnClickListener(this);
		cancel.setOnClickListener(this);
		datePick.setOnClickListener(this);
		datePickLayout.setOnClickListener(this);
		choosePayModes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// Both values are the spinner item id at the chosen position. payModeIndex drives the hint
				// in initMethods, and itemIdAtPosition is the value stored under POSITION.
				payModeIndex = (int) choosePayModes.getItemIdAtPosition(position);
				itemIdAtPosition = (int) choosePayModes.getItemIdAtPosition(position);
				mSp = getSharedPreferences(POSITION, MODE_PRIVATE);
				edit = mSp.edit();
				edit.putInt(POSITION, itemIdAtPosition);
				// Refreshes the quantity hint and the spinner dimming for the new choice.
				initMethods();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		chooseStoreHouse.setOnCheckedChangeListener(this);
		// The same dialog carries two callbacks: the plain input callback opens the StoreHouse
		// screen, and the store callback, which receives user name and password, sends the binding
		// request.
		bindingStore = new InputDialog(this); // 绑定仓储号
		bindingStore.showStore(true).setTitle("仓储账号绑定").setOnInputCallBack(new InputDialog.OnInputCallBack() {
			@Override
			public boolean onCallback(String input) {
				Tools.startActivity(context, StoreHouse.class, "进仓/出仓");
				return true;
			}

			@Override
			public void onCancel() {
				findById(R.id.chooseStoreHouseLayout).setVisibility(View.GONE);
			}
		});
		bindingStore.showStore(true).setTitle("仓储账号绑定").setOnStoreInputCallBack(new InputDialog.OnStoreInputCallBack() {
			@Override
			public boolean onCallback(String userName, String userPswd) {
				Tools.log("userName:" + userName);
				// The user name is checked before the password, so only one toast shows. The
				// callback returns false after a toast and true once the request has been sent.
				if (Tools.isEmpty(userName))
					Tools.toast("仓储系统用户名不能为空!");
				else if (Tools.isEmpty(userPswd))
					Tools.toast("仓储系统密码不能为空!");
				else {
					// params is shared with other requests, so it is cleared to send only the two
					// credentials; onResult checks the store box when the reply's url contains
					// bind2store.
					params.clear();
					params.put("userName", userName);
					params.put("userPassword", userPswd);
					postDatas("https://api.example/users/" + perference.getUserBean().id + "/bind2store", params, true);
					return true;
				}
				return false;
			}

			@Override
			public void onCancel() {
				// Cancelling the binding unchecks the box and hides the store options, so the box
				// does not stay ticked without a binding.
				chooseStoreHouse.setChecked(false);
				findById(R.id.chooseStoreHouseLayout).setVisibility(View.GONE);
			}
		});
		showProtocolTime();
	}

	/**
	 * Maps the spinner id to the quantity hint. 0 means no pricing method yet, so the spinner is
	 * dimmed to 0.2 alpha; 1 to 6 pick weight, trips, cubic metres or one of three container sizes
	 * at full alpha. Ids outside 0 to 6 leave hint and alpha unchanged.
	 */
	private void initMethods() {
		switch (payModeIndex) {
		case 0:
			choosePayModes.setAlpha(0.2f);
			setHint("填写重量(吨)");
			break;
		case 1:
			choosePayModes.setAlpha(1f);
			setHint("填写重量(吨)");
			break;
		case 2:
			choosePayModes.setAlpha(1f);
			setHint("填写车次");
			break;
		case 3:
			choosePayModes.setAlpha(1f);
			setHint("填写立方数(方)");
			break;
		case 4:
			choosePayModes.setAlpha(1f);
			setHint("填写货柜(1*20)数量");
			break;
		case 5:
			choosePayModes.setAlpha(1f);
			setHint("填写货柜(2*20)数量");
			break;
		case 6:
			choosePayModes.setAlpha(1f);
			setHint("填写货柜(1*40)数量");
			break;
		}
	}

	/**
	 * The label appears only when the user has an agreement expiry date. Parsed with yyyy-MM-dd,
	 * the date means the start of that day; once the current time is past it the expired wording
	 * is used, otherwise the upcoming wording. If parsing fails the label is already visible, its
	 * text is left as it was, and the error is logged.
	 */
	public void showProtocolTime() {
		if (isNotEmpty(perference.getUserBean().agreementExpiresTime)) {
			show(R.id.protocol);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// 协议到期时间
				Date date = sdf.parse(perference.getUserBean().agreementExpiresTime);
				String text;
				if (System.currentTimeMillis() > date.getTime())
					text = "协议时间在" + perference.getUserBean().agreementExpiresTime + "到期";
				else
					text = "协议时间即将在" + perference.getUserBean().agreementExpiresTime + "到期";
				protocol.setText(text);
			} catch (Exception e) {
				log("postGoods:" + e.toString());
			}
		}
	}

	/**
	 * Returns this so hint calls can be chained.
	 */
	public PostGoodsActivity setHint(String hint) {
		goodsWeight.setHint(hint);
		return this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			commit();
			break;
		case R.id.from: // 选择提货点(城市)
			Tools.startActivityForResult(context, ChooseAddressActivity.class, R.string.from, FromLocation);
			break;
		case R.id.to: // 选择卸货点(城市)
			Tools.startActivityForResult(context, ChooseAddressActivity.class, R.string.to, ToLocation);
			break;
		case R.id.goodsName:
		case R.id.goodsWeight:
			if (datePickShown)
				startAnimation(datePickShown = false);
			break;
		case R.id.loadingTime: // 装货时间
		case R.id.loadingTimeLayout:
		case R.id.btnLoadTime:
			// The wheels and TimeBeans are built only on first use; later clicks reuse them, so
			// the wheels keep the last scrolled value. Each press toggles the picker, so a second
			// press on either time button closes it.
			if (loadingBean == null || unLoadingBean == null)
				initWheelView();
			whichOne = Loading;
			if (!datePickShown)
				startAnimation(datePickShown = true);
			else
				startAnimation(datePickShown = false);
			break;
		case R.id.unLoadingTime: // 卸货时间
		case R.id.unLoadingTimeLayout:
		case R.id.btnUnLoadTime:
			if (loadingBean == null || unLoadingBean == null)
				initWheelView();
			whichOne = UnLoading;
			if (!datePickShown)
				startAnimation(datePickShown = true);
			else
				startAnimation(datePickShown = false);
			break;
		case R.id.history:
			VListActivity.start(context, R.string.history_goods, History);
			break;
		case R.id.protocol_way:
			VListActivity.start(context, R.string.pro_way, ProtocolWay);
			break;
		case R.id.et_from:
			// The detailed-address screen opens only once a region is known, from the region
			// picker or a protocol record. The saved region ids and short address go in the bundle
			// with key EtFrom, and the result returns under EtFrom.
			if (isNotEmpty(orderBean.fromLocation) || isNotEmpty(proBean.fromLocation)) {
				Bundle bundle = new Bundle();
				bundle.putString("fShortAddress", fShortAddress);
				bundle.putInt("key", EtFrom);
				bundle.putInt("fProvinceId", fProvinceId);
				bundle.putInt("fCityId", fCityId);
				bundle.putInt("fCountyId", fCountyId);
				bundle.putInt("fCountryId", fCountryId);
				Tools.startActivityForResult(context, DetailedAddressActivity.class, EtFrom, bundle);
			} else
				toast("请先选择提货地");
			break;
		case R.id.chooseConsignorContact:
			SListActivity.start(context, R.string.list_consignor, ConsignorContact);
			break;
		case R.id.et_to:
			if (isNotEmpty(orderBean.toLocation) || isNotEmpty(proBean.toLocation)) {
				Bundle bundle = new Bundle();
				bundle.putString("tShortAddress", tShortAddress);
				bundle.putInt("key", EtTo);
				bundle.putInt("tProvinceId", tProvinceId);
				bundle.putInt("tCityId", tCityId);
				bundle.putInt("tCountyId", tCountyId);
				bundle.putInt("tCountryId", tCountryId);
				Tools.startActivityForResult(context, DetailedAddressActivity.class, EtTo, bundle);
			} else
				toast("请先选择卸货地");
			break;
		case R.id.chooseConsignor:
			SListActivity.start(context, R.string.list_consignor, Consignor);
			break;
		case R.id.getStore: // 出仓列表
			// extra is rebuilt on each click; title and type tell StoreHouse which list to show,
			// and the request code equals type so onActivityResult knows which id to store.
			extra = new Bundle();
			extra.putString("title", "出仓");
			extra.putInt("type", OutStore);
			Tools.startActivityForResult(context, StoreHouse.class, extra, OutStore);
			break;
		case R.id.putStore: // 入仓列表
			extra = new Bundle();
			extra.putString("title", "入仓");
			extra.putInt("type", InStore);
			Tools.startActivityForResult(context, StoreHouse.class, extra, InStore);
			break;
		case R.id.cancel:
			startAnimation(datePickShown = false);
			break;
		case R.id.pick: // 设置日期
			// Applies the wheel value: the TimeBean text becomes the label that commit later
			// parses with yyyy-MM-dd HH:mm, and the button text turns black. This relies on
			// initWheelView having created the beans.
			Tools.hideKeyboard(goodsName);
			if (whichOne == Loading) {
				btnLoadTime.setTextColor(ResourceUtils.getColor(R.color.black));
				loadingTime.setText(loadingBean.toString());
			} else {
				btnUnLoadTime.setTextColor(ResourceUtils.getColor(R.color.black));
				unLoadingTime.setText(unLoadingBean.toString());
			}
			startAnimation(datePickShown = false);
			break;
		default:
			break;
		}
	}

	/** 通过api获取运单总价及运单号 */
	public void getPlans() {
		// A location from either the order or the protocol record counts as set. The parameters
		// still come from orderBean's locations, serialised to JSON, with the raw quantity text
		// and the static priceMethod; the reply is handled in onResult.
		if (isEmpty(orderBean.fromLocation) && isEmpty(proBean.fromLocation))
			toast("请输入提货地");
		else if (isEmpty(orderBean.toLocation) && isEmpty(proBean.toLocation))
			toast("请输入卸货地");
		else {
			params.put("fromLocation", gson.toJson(orderBean.fromLocation));
			params.put("toLocation", gson.toJson(orderBean.toLocation));
			params.put("weight", getText(goodsWeight));
			params.put("priceMethod", priceMethod);
			getDatas("http://api.example/orders/plans", params);
		}
	}

	private void commit() {
		// Checks run in a fixed order; the first failure shows its toast and stops. The number
		// test runs before Double.valueOf, so the parse only sees text that Tools.isNumber
		// accepted.
		if (isEmpty(getText(from)))
			toast("请选择提货地");
		else if (isEmpty(getText(to)))
			toast("请选择卸货地");
		else if (isEmpty(et_from))
			toast("请输入详细提货地址");
		else if (isEmpty(et_to))
			toast("请输入详细卸货地址");
		else if (isEmpty(goodsName))
			toast("请输入货品名称");
		else if (isEmpty(goodsWeight))
			toast("请输入货物数量");
		else if (!Tools.isNumber(getText(goodsWeight)))
			toast("请输入正确的货物数量");
		else if ((Double.valueOf(getText(goodsWeight))) < 0)
			toast("货物数量须大于0");
		else if (mSp.getInt(POSITION, itemIdAtPosition) == 0)
			toast("请选择计费方式");
		else if (isEmpty(loadingTime))
			toast("请输入装货时间");
		else if (isEmpty(orderBean.consignee))
			toast("请选择收货人");
		else if (isEmpty(orderBean.pickupContact))
			toast("请选择提货联系人");
		else {
			try {
				// Loading must not come after unloading. For example, loading at 10:00 and
				// unloading at 09:30 on the same day gives goTime the larger value, so the submit
				// stops with a toast; equal times pass. If either label fails to parse, the
				// exception is only logged and the submit goes on without this check.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date goTime = sdf.parse(getText(loadingTime));
				if (isNotEmpty(unLoadingTime)) {
					Date toTime = sdf.parse(getText(unLoadingTime));
					if (goTime.getTime() > toTime.getTime()) {
						toast("卸货时间，必须在装货时间之后");
						return;
					}
				}
			} catch (Exception e) {
				log(e.toString());
			}
			// priceMethod is static, so the last chosen pricing method stays across instances of this
			// screen. It is only overwritten when a non-zero position is stored.
			if (mSp.getInt(POSITION, itemIdAtPosition) != 0)
				priceMethod = mSp.getInt(POSITION, itemIdAtPosition);
			// Copies the form into orderBean before either path reads it.
			orderBean.getPrice().setPriceMethod(priceMethod);
			orderBean.setGoodsName(getText(goodsName));
			orderBean.setGoTime(getText(loadingTime));
			orderBean.setToTime(getText(unLoadingTime));
			orderBean.setRemark(getText(userMark));
			orderBean.setGoodsWeight(getText(goodsWeight));
			// A positive quantity asks the server for price and order number, and ConfirmOrder
			// then opens from onResult. A quantity of exactly 0 opens ConfirmOrder at once with
			// whatever total_price and orderNo hold, which are 0.0 and null if no plans reply has
			// come.
			if (Double.valueOf(getText(goodsWeight)) > 0)
				getPlans();
			else
				ConfirmOrder.start(context, orderBean, total_price, orderNo, priceMethod);
		}

	}

	@Override
	public void onResult(String url, Response response) throws Exception {

		// The two requests are told apart by url: the binding reply only ticks the box, and every
		// other reply is treated as the plans response.
		if (url.contains("bind2store"))
			chooseStoreHouse.setChecked(true);
		else {
			orderBean.weight = Double.valueOf(getText(goodsWeight));
			getPlans = true;
			plans.clear();
			// Empty data leaves total_price and orderNo as they were and opens nothing. A missing
			// total_price becomes 0.0, but without orderNo no confirmation screen opens.
			if (Tools.isNotEmpty(response.getData())) {
				JSONObject obj = new JSONObject(response.getData());
				if (obj.has("total_price"))
					total_price = obj.getDouble("total_price");
				else
					total_price = 0.0;
				if (obj.has("orderNo")) {
					orderNo = obj.getString("orderNo");
					ConfirmOrder.start(context, orderBean, total_price, orderNo, priceMethod);
				} else
					toast("未能生成运单号,请联系客服");
			}
		}
	}

	/**
	 * 勾选仓储时显示仓储选项，取消时隐藏
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The first branch handles unchecking, and checking when the user already has a store uid:
		// checking closes an open picker and the keyboard, then shows the store options. The else
		// branch is reached only when the box was checked with a store uid of 0, and it opens the
		// binding dialog instead.
		if (buttonView.getId() == R.id.chooseStoreHouse && (!isChecked || perference.getUserBean().getStoreUid() != 0))
			if (isChecked) {
				if (datePickShown) // 如果时间选择器正在显示，隐藏它
					startAnimation(datePickShown = false);
				Tools.hideKeyboard(chooseStoreHouse);
				findById(R.id.chooseStoreHouseLayout).setVisibility(View.VISIBLE);
			} else
				findById(R.id.chooseStoreHouseLayout).setVisibility(View.GONE);
		else if (buttonView.getId() == R.id.chooseStoreHouse) {
			if (perference.getUserBean().getStoreUid() == 0)
				bindingStore.show();
			else {
				if (isChecked) {
					if (datePickShown)
						startAnimation(datePickShown = false);
					Tools.hideKeyboard(chooseStoreHouse);
					findById(R.id.chooseStoreHouseLayout).setVisibility(View.VISIBLE);
				} else
					findById(R.id.chooseStoreHouseLayout).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		// Only loadingBean is written, and after initWheelView it is also unLoadingBean; the value
		// is the adapter's text at the wheel's current index.
		int index = wheel.getCurrentItem();
		switch (wheel.getId()) {
		case R.id.hour:
			loadingBean.hour = hAdapter.getItemText(index).toString();
			break;
		case R.id.year:
			loadingBean.year = yAdapter.getItemText(index).toString();
			break;
		case R.id.month:
			loadingBean.month = monAdapter.getItemText(index).toString();
			break;
		case R.id.day:
			loadingBean.day = dAdapter.getItemText(index).toString();
			break;
		case R.id.min:
			loadingBean.min = minAdapter.getItemText(index).toString();
			break;
		default:
			break;
		}
		if (wheel.getId() == R.id.year || wheel.getId() == R.id.month) // 日跟随所选年月
			dAdapter = Tools.fitDayWheel(this, day, loadingBean);
	}

	@InjectView(id = R.id.year)
	private WheelView year;
	@InjectView(id = R.id.month)
	private WheelView month;
	@InjectView(id = R.id.day)
	private WheelView day;
	@InjectView(id = R.id.hour)
	private WheelView hour;
	@InjectView(id = R.id.min)
	private WheelView min;
	/**
	 * Kept as fields so onScrollingFinished can read item text; dAdapter is replaced whenever year
	 * or month changes.
	 */
	private NumericWheelAdapter yAdapter, monAdapter, dAdapter;
	private NumericWheelAdapter hAdapter, minAdapter;

	private Animation mAnimation;

	/**
	 * 开始动画，显示或隐藏
	 * 
	 * @param isShow
	 *            true：显示时间选择器动画，false：隐藏时间选择器动画
	 * */
	private void startAnimation(boolean isShow) {
		// Showing makes the view visible before the animation starts, and fillAfter keeps the
		// final frame. Hiding leaves the view in place during the animation; only the end listener
		// sets it GONE and clears the animation, which drops the kept frame.
		if (isShow) {
			datePick.setVisibility(View.VISIBLE);
			datePickShown = true;
			mAnimation = AnimationUtils.loadAnimation(context, R.anim.date_pick_show);
			mAnimation.setFillAfter(true);
			datePick.startAnimation(mAnimation);
		} else {
			datePickShown = false;
			mAnimation = AnimationUtils.loadAnimation(context, R.anim.date_pick_hide);
			mAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				// 隐藏动画结束后，再隐藏数据选择器
				@Override
				public void onAnimationEnd(Animation animation) {
					datePick.setVisibility(View.VISIBLE);
					datePick.setVisibility(View.GONE);
					datePick.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			mAnimation.setFillAfter(true);
			datePick.startAnimation(mAnimation);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without data are only logged; otherwise the request code
		// decides which field the returned extra fills.
		if (resultCode == RESULT_OK && data != null)
			switch (requestCode) { // 根据requestCode不同判断跳转来源
			case ToLocation: // 卸货地(省市县乡镇)
				getPlans = true;
				// Both the region picker and the detailed-address result write toLocation, so a
				// new region replaces any detailed address picked earlier; its ids and short
				// address are saved for the detailed-address screen.
				orderBean.toLocation = (LocationBean) data.getSerializableExtra("address");
				to.setText(orderBean.toLocation.getFullAddress());
				if (isNotEmpty(orderBean.toLocation)) {
					tShortAddress = orderBean.toLocation.getShortAddress();
					tProvinceId = orderBean.toLocation.provinceId;
					tCityId = orderBean.toLocation.cityId;
					tCountyId = orderBean.toLocation.countyId;
					tCountryId = orderBean.toLocation.countryId;
				}
				break;
			case FromLocation: // 提货地(省市县乡镇)
				getPlans = true;
				orderBean.fromLocation = (LocationBean) data.getSerializableExtra("address");
				from.setText(orderBean.fromLocation.getFullAddress());
				if (isNotEmpty(orderBean.fromLocation)) {
					fShortAddress = orderBean.fromLocation.getShortAddress();
					fProvinceId = orderBean.fromLocation.provinceId;
					fCityId = orderBean.fromLocation.cityId;
					fCountyId = orderBean.fromLocation.countyId;
					fCountryId = orderBean.fromLocation.countryId;
				}
				break;
			case Consignor: // 收货人(手机号，名字等)
				UserInfoBean consignee = (UserInfoBean) data.getSerializableExtra("consignor");
				orderBean.consignee = consignee;
				chooseConsignor.setText(consignee.name + "(" + consignee.mobile + ")");
				break;
			case ConsignorContact: // 提货联系人(手机号，名字等)
				UserInfoBean consignorContact = (UserInfoBean) data.getSerializableExtra("consignor");
				orderBean.pickupContact = consignorContact;
				chooseConsignorContact.setText(consignorContact.name + "(" + consignorContact.mobile + ")");
				break;
			case History: // 历史运单
				orderBean = (OrderBean) data.getSerializableExtra("history");
				initHistoryRecord();
				break;
			case ProtocolWay: // 协议运价运单记录
				proBean = (ProtocolWayBean) data.getSerializableExtra("protocolway");
				initProtocolRecord();
				break;
			case EtFrom: // 提货地详细地址
				// The returned bean replaces the whole fromLocation, so its region fields now come
				// from the detailed-address screen too.
				orderBean.fromLocation = (LocationBean) data.getSerializableExtra("addre");
				et_from.setText(orderBean.fromLocation.address);
				break;
			case EtTo: // 卸货地详细地址
				orderBean.toLocation = (LocationBean) data.getSerializableExtra("addre");
				et_to.setText(orderBean.toLocation.address);
				break;
			case InStore: // 入仓信息
				bean = (StoreBean) data.getSerializableExtra("data");
				// Unchecking fires onCheckedChanged if the box was checked, which hides the store
				// options. The box text then shows the warehouse name, and only inStoreId is set,
				// leaving outStoreId as it was.
				chooseStoreHouse.setChecked(false);
				chooseStoreHouse.setText(bean.warehouseName);
				orderBean.inStoreId = bean.viewId;
				log("入仓:" + bean.viewId);
				break;
			case OutStore: // 出仓信息
				bean = (StoreBean) data.getSerializableExtra("data");
				chooseStoreHouse.setChecked(false);
				chooseStoreHouse.setText(bean.warehouseName);
				orderBean.outStoreId = bean.viewId;
				log("出仓:" + bean.viewId);
				break;
			default:
				break;
			}
		else
			log("获取数据失败");
	}

	/**
	 * Refills the form from a past order that replaced orderBean wholesale; the labels use short
	 * addresses, and consignee and contact are shown only when present. The price is cleared and
	 * the spinner goes back to its first entry, so a pricing method must be picked again before
	 * commit.
	 */
	private void initHistoryRecord() {
		from.setText(orderBean.fromLocation.getShortAddress());
		to.setText(orderBean.toLocation.getShortAddress());
		et_from.setText(orderBean.fromLocation.address);
		et_to.setText(orderBean.toLocation.address);
		fShortAddress = orderBean.fromLocation.getShortAddress();
		fProvinceId = orderBean.fromLocation.provinceId;
		fCityId = orderBean.fromLocation.cityId;
		fCountyId = orderBean.fromLocation.countyId;
		fCountryId = orderBean.fromLocation.countryId;
		tShortAddress = orderBean.toLocation.getShortAddress();
		tProvinceId = orderBean.toLocation.provinceId;
		tCityId = orderBean.toLocation.cityId;
		tCountyId = orderBean.toLocation.countyId;
		tCountryId = orderBean.toLocation.countryId;
		if (orderBean.consignee != null)
			chooseConsignor.setText(orderBean.consignee.name + "(" + orderBean.consignee.mobile + ")");
		if (orderBean.pickupContact != null)
			chooseConsignorContact.setText(orderBean.pickupContact.name + "(" + orderBean.pickupContact.mobile + ")");
		goodsName.setText(orderBean.goodsName);
		goodsName.setSelection(orderBean.goodsName.length());
		goodsWeight.setText(orderBean.weight + "");
		userMark.setText(orderBean.remark);
		orderBean.price = null;
		choosePayModes.setSelection(0, true);
	}

	/**
	 * Unlike the history path, this leaves orderBean's locations untouched and fills only the
	 * labels and region fields from proBean. The record's price method number is used directly as
	 * the spinner position. All other inputs are cleared, then initMethod sets the hint.
	 */
	private void initProtocolRecord() {
		from.setText(proBean.fromLocation.getFullAddress());
		to.setText(proBean.toLocation.getFullAddress());
		method = proBean.getPrice().getPriceMethod();
		choosePayModes.setSelection(method, true);
		if (isNotEmpty(proBean.fromLocation)) {
			fShortAddress = proBean.fromLocation.getFullAddress();
			fProvinceId = proBean.fromLocation.provinceId;
			fCityId = proBean.fromLocation.cityId;
			fCountyId = proBean.fromLocation.countyId;
			fCountryId = proBean.fromLocation.countryId;
			tShortAddress = proBean.toLocation.getFullAddress();
			tProvinceId = proBean.toLocation.provinceId;
			tCityId = proBean.toLocation.cityId;
			tCountyId = proBean.toLocation.countyId;
			tCountryId = proBean.toLocation.countryId;
		}
		et_from.setText("");
		et_to.setText("");
		goodsName.setText("");
		chooseConsignor.setText("");
		chooseConsignorContact.setText("");
		userMark.setText("");
		goodsWeight.setText("");
		initMethod();
	}

	/**
	 * Same hint mapping as initMethods, keyed on the protocol record's method. 0 or any unknown
	 * number falls to the default, which dims the spinner and asks for weight. The numbered cases
	 * leave alpha unchanged.
	 */
	private void initMethod() {
		switch (method) {
		case 1: // 重量
			goodsWeight.setHint("填写重量(吨)");
			break;
		case 2: // 车次
			goodsWeight.setHint("填写车次");
			break;
		case 3: // 立方
			goodsWeight.setHint("填写立方数(方)");
			break;
		case 4: // 货柜1*20
			goodsWeight.setHint("填写货柜(1*20)数量");
			break;
		case 5: // 货柜2*20
			goodsWeight.setHint("填写货柜(2*20)数量");
			break;
		case 6: // 货柜1*40
			goodsWeight.setHint("填写货柜(1*40)数量");
			break;
		default:
			choosePayModes.setAlpha(0.2f);
			goodsWeight.setHint("填写重量(吨)");
		}
	}

	/** 初始化时间轮 */
	private void initWheelView() {
		Calendar c = Calendar.getInstance();
		int curYear = c.get(Calendar.YEAR);
		int curMonth = c.get(Calendar.MONTH) + 1; // 月份从0开始
		int curDate = c.get(Calendar.DATE);
		int curHour = c.get(Calendar.HOUR_OF_DAY);
		int curMin = c.get(Calendar.MINUTE);
		loadingBean = new TimeBean();
		unLoadingBean = new TimeBean();
		// Both beans start at the current time, so picking without scrolling writes "now".
		loadingBean.year = curYear + "";
		loadingBean.month = curMonth + "";
		loadingBean.day = curDate + "";
		loadingBean.hour = curHour + "";
		loadingBean.min = curMin + "";
		unLoadingBean = loadingBean;
		// 年
		yAdapter = new NumericWheelAdapter(this, curYear - 10, curYear + 10);
		yAdapter.setLabel("年");
		year.setViewAdapter(yAdapter);
		year.addScrollingListener(this);
		year.setCurrentItem(10);
		// 月
		monAdapter = new NumericWheelAdapter(this, 1, 12);
		monAdapter.setLabel("月");
		month.setViewAdapter(monAdapter);
		month.addScrollingListener(this);
		// Month and day wheels start at 1 while items are 0-based, so both are shifted by one:
		// month 3 is item 2. Hour and minute wheels start at 0, so their values serve directly as
		// indexes.
		month.setCurrentItem(curMonth - 1);
		// 日
		int maxDay = Tools.getDaysInMonth(curYear, curMonth);// 根据某年某月求某月的天数
		dAdapter = new NumericWheelAdapter(this, 1, maxDay);
		dAdapter.setLabel("日");
		day.setViewAdapter(dAdapter);
		day.addScrollingListener(this);
		day.setCurrentItem(curDate - 1);
		// 时
		hAdapter = new NumericWheelAdapter(this, 0, 23);
		hAdapter.setLabel("时");
		hour.setViewAdapter(hAdapter);
		hour.addScrollingListener(this);
		hour.setCurrentItem(curHour);
		// 分
		minAdapter = new NumericWheelAdapter(this, 0, 59);
		minAdapter.setLabel("分");
		min.setViewAdapter(minAdapter);
		min.addScrollingListener(this);
		min.setCurrentItem(curMin);
	}

	/**
	 * Returns the instance that last ran initView, or null if none has run yet.
	 */
	public static PostGoodsActivity getINSTANCE() {
		return INSTANCE;
	}

}
