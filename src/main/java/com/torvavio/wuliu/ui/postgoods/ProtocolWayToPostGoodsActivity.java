/*
 * Screen for entering a waybill on an agreement route: the user fills in origin and destination,
 * detailed addresses, consignee, pickup contact, goods, quantity, billing mode, loading and
 * unloading times, and an optional warehouse in or out. Choices come back through onActivityResult
 * into orderBean, while proBean holds the agreement route that fills the form first. Commit checks
 * the fields in a fixed order, copies them into orderBean and requests price plans. onResult then
 * opens ConfirmOrder when the reply holds an order number. The billing mode lives in static itemId
 * and priceMethod, and a date-time wheel panel fills a TimeBean for either time.
 */
package com.torvavio.wuliu.ui.postgoods;

import android.Manifest;
import android.app.Activity;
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
 * 写运单
 */
public class ProtocolWayToPostGoodsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, OnWheelScrollListener, View.OnClickListener {
    /**
     * Request codes for the picker screens, also passed to the list screens as their key; each
     * result is routed by these values in onActivityResult.
     */
    public static final int FromLocation = 1;
    public static final int ToLocation = 2;
    public static final int Consignor = 3;
    public static final int History = 4;
    public static final int ConsignorContact = 5;
    public static final int ProtocolWay = 6;
    public static final int EtFrom = 7;
    public static final int EtTo = 8;
    /**
     * InStore and OutStore serve both as request codes and as the "type" extra sent to StoreHouse.
     */
    public static final int InStore = 10;
    public static final int OutStore = 20;
    /**
     * Values for whichOne, telling the pick button which time field receives the wheel's TimeBean.
     */
    private static final int Loading = 1;
    private static final int UnLoading = 2;
    private static final String POSITION = "POSITION";
    /**
     * Static, so the billing mode chosen in one commit is still seen by any later instance; it is
     * sent with the plans request and passed to ConfirmOrder.
     */
    public static int priceMethod;
    /**
     * Selected billing-mode id; 0 means nothing chosen, 1 to 6 map to the quantity hints in
     * initMethods.
     */
    private static int itemId;
    /**
     * Set in initView and returned by getINSTANCE.
     */
    private static ProtocolWayToPostGoodsActivity INSTANCE;
    public double total_price;
    public String orderNo;
    @InjectView(id = R.id.datePickLayout)
    private LinearLayout datePickLayout;
    @InjectView(id = R.id.day)
    private WheelView day;
    @InjectView(id = R.id.btnLoadTime)
    private TextView btnLoadTime;
    @InjectView(id = R.id.btnUnLoadTime)
    private TextView btnUnLoadTime;
    @InjectView(id = R.id.from)
    private Button from;
    @InjectView(id = R.id.to)
    private Button to;
    @InjectView(id = R.id.chooseConsignor)
    private Button chooseConsignor;
    @InjectView(id = R.id.chooseConsignorContact)
    private Button chooseConsignorContact;
    @InjectView(id = R.id.choosePayModes)
    private Spinner choosePayModes;
    @InjectView(id = R.id.loadingTime)
    private TextView loadingTime;
    @InjectView(id = R.id.unLoadingTime)
    private TextView unLoadingTime;
    @InjectView(id = R.id.userMark)
    private EditText userMark;
    @InjectView(id = R.id.goodsName)
    private EditText goodsName;
    @InjectView(id = R.id.goodsWeight)
    private EditText goodsWeight;
    @InjectView(id = R.id.chooseStoreHouse)
    private CheckBox chooseStoreHouse;
    @InjectView(id = R.id.datePick)
    private LinearLayout datePick;
    @InjectView(id = R.id.hour)
    private WheelView hour;
    @InjectView(id = R.id.min)
    private WheelView min;
    @InjectView(id = R.id.year)
    private WheelView year;
    @InjectView(id = R.id.month)
    private WheelView month;
    @InjectView(id = R.id.pick)
    private TextView pick;
    @InjectView(id = R.id.cancel)
    private TextView cancel;
    @InjectView(id = R.id.protocol)
    private TextView protocol;
    @InjectView(id = R.id.et_from)
    private Button et_from;
    @InjectView(id = R.id.et_to)
    private Button et_to;
    /**
     * Built together in initWheelView; once set they stop the wheels from being rebuilt on the
     * next open.
     */
    private TimeBean loadingBean;
    private TimeBean unLoadingBean;
    private NumericWheelAdapter hAdapter;
    private NumericWheelAdapter minAdapter;
    private NumericWheelAdapter yAdapter;
    private NumericWheelAdapter monAdapter;
    private NumericWheelAdapter dAdapter;
    private Bundle extra;
    /**
     * Which time field the pick button writes: Loading or UnLoading.
     */
    private int whichOne = Loading;
    /**
     * Mirrors the panel's animated state; it is set at the start of each animation, not at its
     * end, so toggles react at once.
     */
    private boolean datePickShown = false;
    private Animation mAnimation;
    private boolean getPlans = true;
    private List<PriceBean> plans = new ArrayList<>();
    private InputDialog bindingStore;
    /**
     * Region ids and short address of the pickup place, cached so the detailed-address screen for
     * EtFrom can be opened with them.
     */
    private int fProvinceId;
    private int fCityId;
    private int fCountyId;
    private int fCountryId;
    /**
     * Same cache for the unloading place, used when opening the EtTo screen.
     */
    private int tProvinceId;
    private int tCityId;
    private int tCountyId;
    private int tCountryId;
    @Inject
    private UserPerference perference;
    private String fShortAddress;
    private String tShortAddress;
    private StoreBean bean;
    /**
     * Preferences file named by POSITION; billing-mode checks in commit read from it, with itemId
     * as the fallback.
     */
    private SharedPreferences mSp;
    private SharedPreferences.Editor edit = null;
    /**
     * Agreement route given by start or picked from the ProtocolWay list; its locations let the
     * detail-address buttons open before the user picks a place.
     */
    private ProtocolWayBean proBean;
    private OrderBean orderBeans;

    /**
     * Passes a title and the route serialized under "proBean"; initView reads that same key back.
     */
    public static void start(Activity context, ProtocolWayBean bean) {
        Bundle extra = new Bundle();
        extra.putString("title", "录入运单");
        extra.putSerializable("proBean", bean);
        Tools.startActivity(context, ProtocolWayToPostGoodsActivity.class, extra);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_goods);
        initView();
        // Asks for external-storage write access with request code 7 through the base class.
        requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
    }

    /**
     * Accumulates every choice made on this screen; replaced whole when a history order is picked.
     */
    private OrderBean orderBean;

    private void initView() {
        INSTANCE = this;
        orderBean = new OrderBean();
        proBean = new ProtocolWayBean();
        proBean = (ProtocolWayBean) getIntent().getSerializableExtra("proBean");
        // Starts the hide animation so the date panel begins hidden.
        startAnimation(false);
        pick.setOnClickListener(this);
        cancel.setOnClickListener(this);
        datePick.setOnClickListener(this);
        datePickLayout.setOnClickListener(this);
        choosePayModes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Stores the id of the chosen row as the billing mode, then refreshes the quantity
                // hint and the spinner alpha for it.
                itemId = (int) choosePayModes.getItemIdAtPosition(position);
                mSp = getSharedPreferences(POSITION, MODE_PRIVATE);
                edit = mSp.edit();
                edit.putInt(POSITION, itemId);
                initMethods();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        initProtocolRecord();
        chooseStoreHouse.setOnCheckedChangeListener(this);
        bindingStore = new InputDialog(this);
        // The plain input callback sends the user to the StoreHouse screen; cancelling hides the
        // warehouse row.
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
        // The store callback checks that both name and password are non-empty, toasting and
        // keeping the dialog open otherwise. When both are given it posts them to the user's bind
        // endpoint and returns true so the dialog may close; the reply is handled in onResult.
        // Cancel unchecks the box and hides the warehouse row.
        bindingStore.showStore(true).setTitle("仓储账号绑定").setOnStoreInputCallBack(new InputDialog.OnStoreInputCallBack() {
            @Override
            public boolean onCallback(String userName, String userPswd) {
                boolean isCanClose = false;
                Tools.log("userName:" + userName);
                if (Tools.isEmpty(userName)) {
                    Tools.toast("仓储系统用户名不能为空!");
                } else if (Tools.isEmpty(userPswd)) {
                    Tools.toast("仓储系统密码不能为空!");
                } else {
                    params.clear();
                    params.put("userName", userName);
                    params.put("userPassword", userPswd);
                    postDatas("https://api.example/users/" + perference.getUserBean().id + "/bind2store",
                            params, true);
                    isCanClose = true;
                }
                return isCanClose;
            }

            @Override
            public void onCancel() {
                chooseStoreHouse.setChecked(false);
                findById(R.id.chooseStoreHouseLayout).setVisibility(View.GONE);
            }
        });
        showProtocolTime();
    }

    ///显示协议时间
    public void showProtocolTime() {
        // Shown only when the user has an agreement expiry date; the text is set only if the date
        // parses.
        if (isNotEmpty(perference.getUserBean().agreementExpiresTime)) {
            show(R.id.protocol);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // The date parses as midnight at the start of that day, so the expiry day itself
                // already counts as past once the day has begun.
                Date d1 = sdf.parse(perference.getUserBean().agreementExpiresTime);
                String time = "协议时间";
                if (System.currentTimeMillis() > d1.getTime()) {
                    time = time + "在" + perference.getUserBean().agreementExpiresTime + "到期";
                } else {
                    time = time + "即将在" + perference.getUserBean().agreementExpiresTime + "到期";
                }
                protocol.setText(time);
            } catch (Exception e) {
                log("postGoods:" + e.toString());
            }
        }
    }

    /**
     * Maps billing-mode ids to the quantity hint: 0 dims the spinner to 0.2 alpha and asks for
     * tons, and 1 to 6 restore full alpha with their own unit. Any other id changes neither hint
     * nor alpha.
     */
    private void initMethods() {
        switch (itemId) {
            case 0:
                //请选择
                choosePayModes.setAlpha(0.2f);
                setHint("填写重量(吨)");
                break;
            case 1:
                //按重量
                choosePayModes.setAlpha(1);
                setHint("填写重量(吨)");
                break;
            case 2:
                //按车次
                choosePayModes.setAlpha(1);
                setHint("填写车次");
                break;
            case 3:
                //按立方
                choosePayModes.setAlpha(1);
                setHint("填写立方数(方)");
                break;
            case 4:
                choosePayModes.setAlpha(1);
                setHint("填写货柜(1*20)数量");
                break;
            case 5:
                choosePayModes.setAlpha(1);
                setHint("填写货柜(2*20)数量");
                break;
            case 6:
                choosePayModes.setAlpha(1);
                setHint("填写货柜(1*40)数量");
                break;
        }
    }

    /**
     * Returns this so hint calls can be chained.
     */
    public ProtocolWayToPostGoodsActivity setHint(String hint) {
        goodsWeight.setHint(hint);
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                commit();
                break;
            case R.id.from:
                Tools.startActivityForResult(context, ChooseAddressActivity.class, R.string.from, FromLocation);
                break;
            case R.id.to:
                Tools.startActivityForResult(context, ChooseAddressActivity.class, R.string.to, ToLocation);
                break;
            case R.id.goodsName:
            case R.id.goodsWeight:
                // Tapping the goods fields closes an open date panel so the keyboard and the panel
                // do not overlap.
                if (datePickShown) {
                    startAnimation(false);
                }
                break;
            case R.id.loadingTime:
            case R.id.loadingTimeLayout:
            case R.id.btnLoadTime:
                // The wheels are built only the first time; later opens keep whatever the user
                // last scrolled to.
                if (loadingBean == null || unLoadingBean == null) {
                    initWheelView();
                }
                // Records the target field before toggling, so the pick button knows where to
                // write the result.
                whichOne = Loading;
                if (datePickShown) {
                    startAnimation(false);
                } else {
                    startAnimation(true);
                }
                break;
            case R.id.unLoadingTime:
            case R.id.unLoadingTimeLayout:
            case R.id.btnUnLoadTime:
                if (loadingBean == null || unLoadingBean == null) {
                    initWheelView();
                }
                whichOne = UnLoading;
                if (datePickShown) {
                    startAnimation(false);
                } else {
                    startAnimation(true);
                }
                break;
            case R.id.history:
                VListActivity.start(context, R.string.history_goods, History);
                break;
            case R.id.protocol_way:
                VListActivity.start(context, R.string.pro_way, ProtocolWay);
                break;
            case R.id.et_from://详细提货地址
                // Enabled once either the order or the agreement route has a pickup location; the
                // cached region ids go with the request, and the result returns under EtFrom with
                // the "addre" extra.
                if (isNotEmpty(orderBean.fromLocation) || isNotEmpty(proBean.fromLocation)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("fShortAddress", fShortAddress);
                    bundle.putInt("key", EtFrom);
                    bundle.putInt("fProvinceId", fProvinceId);
                    bundle.putInt("fCityId", fCityId);
                    bundle.putInt("fCountyId", fCountyId);
                    bundle.putInt("fCountryId", fCountryId);
                    Tools.startActivityForResult(context, DetailedAddressActivity.class, EtFrom, bundle);
                } else {
                    toast("请先选择提货地");
                }
                break;
            case R.id.chooseConsignorContact:
                SListActivity.start(context, R.string.list_consignor, ConsignorContact);
                break;
            case R.id.et_to://详细卸货地址
                // Same as the pickup case, but for the unloading place, using the t-prefixed cache
                // and the EtTo code.
                if (isNotEmpty(orderBean.toLocation) || isNotEmpty(proBean.toLocation)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tShortAddress", tShortAddress);
                    bundle.putInt("key", EtTo);
                    bundle.putInt("tProvinceId", tProvinceId);
                    bundle.putInt("tCityId", tCityId);
                    bundle.putInt("tCountyId", tCountyId);
                    bundle.putInt("tCountryId", tCountryId);
                    Tools.startActivityForResult(context, DetailedAddressActivity.class, EtTo, bundle);
                } else {
                    toast("请先选择卸货地");
                }
                break;
            case R.id.chooseConsignor:
                SListActivity.start(context, R.string.list_consignor, Consignor);
                break;
            case R.id.getStore:
                extra = new Bundle();
                extra.putString("title", "出仓");
                // The OutStore type goes with the 出仓 title and the InStore type with 入仓, as the
                // request codes do.
                extra.putInt("type", OutStore);
                Tools.startActivityForResult(context, StoreHouse.class, extra, OutStore);
                break;
            case R.id.putStore:
                extra = new Bundle();
                extra.putString("title", "入仓");
                extra.putInt("type", InStore);
                Tools.startActivityForResult(context, StoreHouse.class, extra, InStore);
                break;
            case R.id.cancel:
                startAnimation(false);
                break;
            case R.id.pick:
                // Hides the keyboard, then shows the wheel time in the chosen field and turns its
                // button text black to mark it as filled.
                Tools.hideKeyboard(goodsName);
                if (whichOne == Loading) {
                    btnLoadTime.setTextColor(ResourceUtils.getColor(R.color.black));
                    loadingTime.setText(loadingBean.toString());
                } else {
                    btnUnLoadTime.setTextColor(ResourceUtils.getColor(R.color.black));
                    unLoadingTime.setText(unLoadingBean.toString());
                }
                startAnimation(false);
                break;
        }
    }

    /**
     * Each check stops at the first failure with its own toast, so the order of checks decides
     * which message the user sees first.
     */
    private void commit() {
        if (isEmpty(getText(from))) {
            toast("请选择提货地");
            return;
        }

        if (isEmpty(getText(to))) {
            toast("请选择卸货地");
            return;
        }

        if (isEmpty(et_from)) {
            toast("请输入详细提货地址");
            return;
        }

        if (isEmpty(et_to)) {
            toast("请输入详细卸货地址");
            return;
        }

        if (isEmpty(goodsName)) {
            toast("请输入货品名称");
            return;
        }

        if (isEmpty(goodsWeight)) {
            toast("请输入货物数量");
            return;
        }
        // Only text that Tools.isNumber accepts gets to the Double.valueOf calls below, so those
        // parses do not see arbitrary input.
        if (!Tools.isNumber(getText(goodsWeight))) {
            toast("请输入正确的货物数量");
            return;
        }
        // Rejects a quantity that parses to exactly zero.
        if (Double.valueOf(getText(goodsWeight)) == 0.0) {
            toast("货物数量须大于0");
            return;
        }
        // Reads the mode from preferences, falling back to the current itemId when no value is
        // stored there; 0 means no mode was chosen.
        if (mSp.getInt(POSITION, itemId) == 0) {
            Tools.log("jifeifangshi-------- " + mSp.getInt(POSITION, itemId));
            toast("请选择计费方式");
            return;
        }
        if (isEmpty(loadingTime)) {
            toast("请输入装货时间");
            return;
        }
        // Consignee and pickup contact exist only when picked through the list screens, so typed
        // text cannot satisfy these checks.
        if (isEmpty(orderBean.consignee)) {
            toast("请选择收货人");
            return;
        }
        if (isEmpty(orderBean.pickupContact)) {
            toast("请选择提货联系人");
            return;
        }
        try {
            // Compares the two entered times; an unloading time equal to the loading time is
            // accepted. For example, loading at 10:00 and unloading at 09:30 on the same day is
            // rejected.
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
        // priceMethod is static, so when the stored mode is 0 it keeps the value from an earlier commit;
        // the check above already returns on 0, so here it is always refreshed.
        if (mSp.getInt(POSITION, itemId) != 0) {
            priceMethod = mSp.getInt(POSITION, itemId);
        }
        // Everything entered is copied into orderBean before any request, so ConfirmOrder receives
        // the current form.
        orderBean.getPrice().setPriceMethod(priceMethod);
        orderBean.setGoodsName(getText(goodsName));
        orderBean.setGoTime(getText(loadingTime));
        orderBean.setToTime(getText(unLoadingTime));
        orderBean.setRemark(getText(userMark));
        orderBean.setGoodsWeight(getText(goodsWeight));
        // A positive quantity asks the server for plans first; any other value that passed the
        // checks above goes straight to ConfirmOrder with the current total_price and orderNo.
        if (Double.valueOf(getText(goodsWeight)) > 0) {
            getPlans();
        } else {
            ConfirmOrder.start(context, orderBean, total_price, orderNo, priceMethod);
        }
    }

    /**
     * Needs a pickup and an unloading place from either the order or the agreement route. It adds
     * the JSON-encoded locations, the quantity text and priceMethod to the shared params and sends
     * a GET; the reply arrives in onResult.
     */
    public void getPlans() {
        if (isEmpty(orderBean.fromLocation) && isEmpty(proBean.fromLocation)) {
            toast("请输入提货地");
            return;
        }
        if (isEmpty(orderBean.toLocation) && isEmpty(proBean.toLocation)) {
            toast("请输入卸货地");
            return;
        }
        params.put("fromLocation", gson.toJson(orderBean.fromLocation));
        params.put("toLocation", gson.toJson(orderBean.toLocation));
        params.put("weight", getText(goodsWeight));
        params.put("priceMethod", priceMethod);
        getDatas("http://api.example/orders/plans", params);
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        // The URL tells the two requests apart: the bind reply re-checks the warehouse box, and
        // any other reply is treated as the plans result.
        if (url.contains("bind2store")) {
            chooseStoreHouse.setChecked(true);
        } else {
            // The quantity is read again from the field at reply time, not from the value sent.
            orderBean.weight = Double.valueOf(getText(goodsWeight));
            getPlans = true;
            plans.clear();
            if (Tools.isNotEmpty(response.getData())) {
                JSONObject obj = new JSONObject(response.getData());
                // A missing total_price resets the stored total to 0.0 instead of keeping an older
                // value.
                if (obj.has("total_price")) {
                    total_price = obj.getDouble("total_price");
                } else {
                    total_price = 0.0;
                }
                // ConfirmOrder opens only when the server returned an order number; empty reply
                // data does nothing beyond the resets above.
                if (obj.has("orderNo")) {
                    orderNo = obj.getString("orderNo");
                    ConfirmOrder.start(context, orderBean, total_price, orderNo, priceMethod);
                } else {
                    toast("未能生成运单号,请联系客服");
                }
            }

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //仓储提示框选择框
        if (buttonView.getId() == R.id.chooseStoreHouse && (!isChecked || perference.getUserBean().getStoreUid() != 0)) {
            if (isChecked) {
                // Closes the date panel and the keyboard so the warehouse row can be seen.
                if (datePickShown) {
                    startAnimation(false);
                }
                Tools.hideKeyboard(chooseStoreHouse);
                findById(R.id.chooseStoreHouseLayout).setVisibility(View.VISIBLE);
            } else {
                findById(R.id.chooseStoreHouseLayout).setVisibility(View.GONE);
            }
        } else if (buttonView.getId() == R.id.chooseStoreHouse) {
            if (perference.getUserBean().getStoreUid() == 0) {
                bindingStore.show();
            } else {
                if (isChecked) {
                    if (datePickShown) {
                        startAnimation(false);
                    }
                    Tools.hideKeyboard(chooseStoreHouse);
                    findById(R.id.chooseStoreHouseLayout).setVisibility(View.VISIBLE);
                } else {
                    findById(R.id.chooseStoreHouseLayout).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        // Each wheel writes its value into loadingBean only; initWheelView points unLoadingBean at
        // the same object, so both time fields read these values.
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
        }
        // Changing the year or month can change the number of days, so the day wheel is refitted
        // and its adapter replaced, and later day lookups use the new list.
        if (wheel.getId() == R.id.year || wheel.getId() == R.id.month) // 日跟随所选年月
            dAdapter = Tools.fitDayWheel(this, day, loadingBean);
    }

    /**
     * Showing makes the panel visible before it slides in, and fill-after keeps the last frame.
     * Hiding clears the flag at once and sets the panel to GONE in the animation's end callback.
     */
    private void startAnimation(boolean isShow) {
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

                @Override
                public void onAnimationEnd(Animation animation) {
                    datePick.setVisibility(View.VISIBLE);
                    datePick.setVisibility(View.GONE);
                    // Clearing the kept hide animation stops its filled last frame from lingering
                    // on the view once it is GONE.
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
        // A cancelled screen or missing data is only logged and changes nothing.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case EtFrom://详细提货地
                    // The detailed-address screen returns its location under "addre", which
                    // replaces the whole pickup location, not just its text.
                    orderBean.fromLocation = (LocationBean) data.getSerializableExtra("addre");
                    et_from.setText(orderBean.fromLocation.address);
                    break;
                case EtTo://详细卸货地
                    orderBean.toLocation = (LocationBean) data.getSerializableExtra("addre");
                    et_to.setText(orderBean.toLocation.address);
                    break;
                case FromLocation://提货地
                    // Choosing a pickup place replaces the location and caches its short address
                    // and region ids, which the et_from button sends on.
                    getPlans = true;
                    orderBean.fromLocation = (LocationBean) data.getSerializableExtra("address");
                    from.setText(orderBean.fromLocation.getFullAddress());
                    //获取城市id
                    if (isNotEmpty(orderBean.fromLocation)) {
                        fShortAddress = orderBean.fromLocation.getShortAddress();
                        fProvinceId = orderBean.fromLocation.provinceId;
                        fCityId = orderBean.fromLocation.cityId;
                        fCountyId = orderBean.fromLocation.countyId;
                        fCountryId = orderBean.fromLocation.countryId;

                    }
                    break;
                case ToLocation://卸货地
                    getPlans = true;
                    orderBean.toLocation = (LocationBean) data.getSerializableExtra("address");
                    to.setText(orderBean.toLocation.getFullAddress());
                    //获取城市id
                    if (isNotEmpty(orderBean.toLocation)) {
                        tShortAddress = orderBean.toLocation.getShortAddress();
                        tProvinceId = orderBean.toLocation.provinceId;
                        tCityId = orderBean.toLocation.cityId;
                        tCountyId = orderBean.toLocation.countyId;
                        tCountryId = orderBean.toLocation.countryId;
                    }
                    break;
                case Consignor:
                    // Both the consignee and the contact lists return their pick under the
                    // "consignor" key; the request code decides which order field receives it.
                    UserInfoBean consignee = (UserInfoBean) data.getSerializableExtra("consignor");
                    orderBean.consignee = consignee;
                    chooseConsignor.setText(consignee.name + "(" + consignee.mobile + ")");
                    break;
                case ConsignorContact:
                    UserInfoBean consignorContact = (UserInfoBean) data.getSerializableExtra("consignor");
                    orderBean.pickupContact = consignorContact;
                    chooseConsignorContact.setText(consignorContact.name + "(" + consignorContact.mobile + ")");
                    break;
                case History:
                    // Replaces the whole order with the history copy, so earlier picks on this
                    // screen, such as warehouse ids, are dropped before the form is refilled.
                    orderBean = (OrderBean) data.getSerializableExtra("history");
                    initHistoryRecord();
                    break;
                case ProtocolWay:
                    // A new agreement route refills the locations and billing mode and clears the
                    // other fields.
                    proBean = (ProtocolWayBean) data.getSerializableExtra("protocolway");
                    initProtocolRecord();
                    break;
                case InStore://进仓
                    bean = (StoreBean) data.getSerializableExtra("data");
                    // Unchecking the box triggers onCheckedChanged, which hides the warehouse row;
                    // the box text then shows the chosen warehouse name, and its id goes into the
                    // order.
                    chooseStoreHouse.setChecked(false);
                    chooseStoreHouse.setText(bean.warehouseName);
                    orderBean.inStoreId = bean.viewId;
                    log("入仓:" + bean.viewId);
                    break;
                case OutStore:
                    bean = (StoreBean) data.getSerializableExtra("data");
                    chooseStoreHouse.setChecked(false);
                    chooseStoreHouse.setText(bean.warehouseName);
                    // Same as InStore, but the warehouse id is stored as the out-store id.
                    orderBean.outStoreId = bean.viewId;
                    log("出仓:" + bean.viewId);
                    break;
            }
        } else {
            log("获取数据失败");
        }
    }

    //协议运单
    private void initProtocolRecord() {
        // Any exception here, such as a route with no locations, is printed and the rest of the
        // method still runs.
        try {
            from.setText(proBean.fromLocation.getFullAddress());
            to.setText(proBean.toLocation.getFullAddress());
            itemId = proBean.getPrice().getPriceMethod();
            // Selecting the row also fires onItemSelected, which stores the billing mode in itemId
            // again.
            choosePayModes.setSelection(itemId, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //获取区域id
        if (isNotEmpty(proBean.fromLocation)) {
            // Copies the route's region ids so the detailed-address buttons work without the user
            // picking places; here the cached "short" address is the full address.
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
        // Clears the fields entered for the previous waybill, leaving only the route and billing
        // mode, then refreshes the hint.
        et_from.setText("");
        et_to.setText("");
        goodsName.setText("");
        chooseConsignor.setText("");
        chooseConsignorContact.setText("");
        userMark.setText("");
        goodsWeight.setText("");
        initMethods();
    }

    //协议改计费方式
    private void initMethod() {
        // Like initMethods but never restores full alpha; any id outside 1 to 6, 0 included, dims
        // the spinner and asks for tons.
        switch (itemId) {
            case 1:
                //按重量
                goodsWeight.setHint("填写重量(吨)");
                break;
            case 2:
                //按车次
                goodsWeight.setHint("填写车次");
                break;
            case 3:
                //按立方
                goodsWeight.setHint("填写立方数(方)");
                break;
            case 4:
                goodsWeight.setHint("填写货柜(1*20)数量");
                break;
            case 5:
                goodsWeight.setHint("填写货柜(2*20)数量");
                break;
            case 6:
                goodsWeight.setHint("填写货柜(1*40)数量");
                break;
            default:
                //请选择
                choosePayModes.setAlpha(0.2f);
                goodsWeight.setHint("填写重量(吨)");
                break;
        }
    }

    private void initHistoryRecord() {
        // Fills the form from an earlier order; the pickup and unloading buttons get the short
        // address rather than the full one.
        from.setText(orderBean.fromLocation.getShortAddress());
        to.setText(orderBean.toLocation.getShortAddress());
        et_from.setText(orderBean.fromLocation.address);
        et_to.setText(orderBean.toLocation.address);
        if (orderBean.consignee != null) {
            chooseConsignor.setText(orderBean.consignee.name + "(" + orderBean.consignee.mobile + ")");
        }
        if (orderBean.pickupContact != null) {
            chooseConsignorContact.setText(orderBean.pickupContact.name + "(" + orderBean.pickupContact.mobile + ")");
        }
        goodsName.setText(orderBean.goodsName);
        // Puts the cursor after the restored goods name.
        goodsName.setSelection(orderBean.goodsName.length());
        // The weight is a double, so for example 12 comes back as "12.0".
        goodsWeight.setText(orderBean.weight + "");
        userMark.setText(orderBean.remark);
        // The old price is dropped and the spinner reset to "please choose", so commit blocks
        // until a billing mode is picked again.
        orderBean.price = null;
        choosePayModes.setSelection(0, true);
    }

    private void initWheelView() {
        // Every wheel starts at the current moment; month gets 1 added because Calendar months
        // start at 0.
        Calendar c = Calendar.getInstance();
        int curYear = c.get(Calendar.YEAR);
        int curMonth = c.get(Calendar.MONTH) + 1;//通过Calendar算出的月数要+1
        int curDate = c.get(Calendar.DATE);
        int curHour = c.get(Calendar.HOUR_OF_DAY);//24小时制
        int curMin = c.get(Calendar.MINUTE);
        loadingBean = new TimeBean();
        unLoadingBean = new TimeBean();
        loadingBean.year = curYear + "";
        loadingBean.month = curMonth + "";
        loadingBean.day = curDate + "";
        loadingBean.hour = curHour + "";
        loadingBean.min = curMin + "";
        // From here both fields point to the same TimeBean, so whatever the wheels set is what
        // either time field shows when picked.
        unLoadingBean = loadingBean;
        //年
        yAdapter = new NumericWheelAdapter(this, curYear - 10, curYear + 10);
        yAdapter.setLabel("年");
        year.setViewAdapter(yAdapter);//设置年的数据
        year.addScrollingListener(this);
        year.setCurrentItem(10);//设置默当前年所在项
        //月
        monAdapter = new NumericWheelAdapter(this, 1, 12);
        monAdapter.setLabel("月");
        month.setViewAdapter(monAdapter);
        month.addScrollingListener(this);
        // Months run 1 to 12 from index 0, so month 3 sits at index 2.
        month.setCurrentItem(curMonth - 1);
        //日
        int maxDay = Tools.getDaysInMonth(curYear, curMonth);
        dAdapter = new NumericWheelAdapter(this, 1, maxDay);
        dAdapter.setLabel("日");
        day.setViewAdapter(dAdapter);
        day.addScrollingListener(this);
        day.setCurrentItem(curDate - 1);//初始当前日期
        //时
        hAdapter = new NumericWheelAdapter(this, 0, 23);
        hAdapter.setLabel("时");
        hour.setViewAdapter(hAdapter);
        hour.addScrollingListener(this);
        // Hours 0 to 23 and minutes 0 to 59 start at 0, so each value is its own index.
        hour.setCurrentItem(curHour);
        //分
        minAdapter = new NumericWheelAdapter(this, 0, 59);
        minAdapter.setLabel("分");
        min.setViewAdapter(minAdapter);
        min.addScrollingListener(this);
        min.setCurrentItem(curMin);
    }

    /**
     * Returns the instance last set in initView, or null if none has run yet.
     */
    public static ProtocolWayToPostGoodsActivity getINSTANCE() {
        return INSTANCE;
    }
}
