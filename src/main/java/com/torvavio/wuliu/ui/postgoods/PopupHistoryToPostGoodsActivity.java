/*
 * Runs the waybill entry form, which opens prefilled from the OrderBean handed to start() and lets
 * the user edit the route, goods, pricing mode, times, contacts and warehouse. Child screens are
 * opened with the request-code constants, and onActivityResult writes their picks into orderBean
 * (or proBean for a saved protocol) and the cached region ids that are later forwarded to
 * DetailedAddressActivity. Load and unload times come from a sliding wheel panel that
 * startAnimation shows and hides. commit validates the form, then either posts a plans query whose
 * reply onResult turns into a ConfirmOrder launch, or goes straight to ConfirmOrder when the
 * quantity is zero. Store binding goes through an InputDialog whose bind2store reply also lands in
 * onResult.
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
 * 录入运单
 */
public class PopupHistoryToPostGoodsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, OnWheelScrollListener, View.OnClickListener {
    /**
     * 本实例
     */
    private static PopupHistoryToPostGoodsActivity INSTANCE;
    /**
     * Request codes passed to child activities and matched again in onActivityResult; EtFrom and
     * EtTo also go into the extras as "key".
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
     * Warehouse request codes; each is also put in the StoreHouse extras as "type", and the code
     * decides whether the result fills inStoreId or outStoreId.
     */
    public static final int InStore = 10;
    public static final int OutStore = 20;
    /**
     * Values for whichOne only, a separate namespace from the request codes above even though
     * Loading shares the number 1 with FromLocation.
     */
    private static final int Loading = 1;
    private static final int UnLoading = 2;

    /**
     * Source of the user bean read for the agreement expiry, the bound store uid and the user id
     * in the bind URL.
     */
    @Inject
    private UserPerference perference;
    @InjectView(id = R.id.from)
    private Button from;
    @InjectView(id = R.id.to)
    private Button to;
    @InjectView(id = R.id.et_from)
    private Button et_from;
    @InjectView(id = R.id.et_to)
    private Button et_to;
    @InjectView(id = R.id.goodsName)
    private EditText goodsName;
    @InjectView(id = R.id.goodsWeight)
    private EditText goodsWeight;
    @InjectView(id = R.id.userMark)
    private EditText userMark;
    @InjectView(id = R.id.choosePayModes)
    private Spinner choosePayModes;
    @InjectView(id = R.id.chooseConsignor)
    private Button chooseConsignor;
    @InjectView(id = R.id.chooseConsignorContact)
    private Button chooseConsignorContact;
    @InjectView(id = R.id.loadingTime)
    private TextView loadingTime;
    @InjectView(id = R.id.unLoadingTime)
    private TextView unLoadingTime;
    @InjectView(id = R.id.btnLoadTime)
    private TextView btnLoadTime;
    @InjectView(id = R.id.btnUnLoadTime)
    private TextView btnUnLoadTime;

    @InjectView(id = R.id.cancel)
    private TextView cancel;
    @InjectView(id = R.id.pick)
    private TextView pick;
    @InjectView(id = R.id.protocol)
    private TextView protocol;

    /**
     * 年
     */
    @InjectView(id = R.id.year)
    private WheelView year;
    /**
     * 月
     */
    @InjectView(id = R.id.month)
    private WheelView month;
    /**
     * 日
     */
    @InjectView(id = R.id.day)
    private WheelView day;
    /**
     * 小时
     */
    @InjectView(id = R.id.hour)
    private WheelView hour;
    /**
     * 分
     */
    @InjectView(id = R.id.min)
    private WheelView min;
    @InjectView(id = R.id.chooseStoreHouse)
    private CheckBox chooseStoreHouse;
    @InjectView(id = R.id.datePickLayout)
    private LinearLayout datePickLayout;
    @InjectView(id = R.id.datePick)
    private LinearLayout datePick;


    /**
     * Last warehouse returned by StoreHouse; only its warehouseName and viewId are used.
     */
    private StoreBean bean;
    /**
     * The order being edited; replaced wholesale by a history pick and finally handed to
     * ConfirmOrder.
     */
    private OrderBean orderBean;
    /**
     * Saved protocol route and price method; its locations let et_from/et_to and getPlans proceed
     * when orderBean has none.
     */
    private ProtocolWayBean proBean;
    /**
     * Built together in initWheelView; while both are null the wheel panel has not been
     * initialised yet.
     */
    private TimeBean loadingBean;
    private TimeBean unLoadingBean;
    /**
     * 布局显示状态
     */
    private boolean datePickShown = false;

    /**
     * Holds the most recent show or hide animation; each startAnimation call replaces it.
     */
    private Animation mAnimation;
    /**
     * mSp and edit are assigned only inside the spinner selection callback, and commit reads the
     * stored pay-mode position back through mSp.
     */
    private SharedPreferences mSp;
    private SharedPreferences.Editor edit = null;
    /**
     * Used as both the preferences file name and the key of the stored pay-mode position.
     */
    private static final String POSITION = "POSITION";
    /**
     * Wheel adapters kept so onScrollingFinished can turn a wheel index back into its text;
     * dAdapter is swapped when the day range is refitted.
     */
    private NumericWheelAdapter yAdapter;
    private NumericWheelAdapter monAdapter;
    private NumericWheelAdapter dAdapter;
    private NumericWheelAdapter hAdapter;

    private NumericWheelAdapter minAdapter;
    /*设置标题*/
    private Bundle extra;
    /**
     * Spinner item id of the last selection, passed as the default when the stored position is
     * read.
     */
    private int itemIdAtPosition;

    /**
     * Tells the pick button which TextView receives the chosen time; set by the time buttons
     * before the panel opens.
     */
    private int whichOne = Loading;
    /**
     * 计费方式
     */
    public static int priceMethod;
    /**
     * Static copy of the spinner item id that initMethods switches on.
     */
    private static int payModeIndex;
    /**
     * Price method taken from a protocol record; initMethod switches on it and it picks the
     * spinner position.
     */
    private int method;
    /**
     * Filled from the plans reply and passed to ConfirmOrder; the zero-quantity path in commit
     * passes whatever value they hold at that moment.
     */
    public String orderNo;
    public double total_price;

    /**
     * 仓储账号绑定对话框
     */
    private InputDialog bindingStore;
    private boolean getPlans = true;
    //运价方案
    private List<PriceBean> plans = new ArrayList<>();
    /**
     * Cached short address and region ids sent to DetailedAddressActivity; history and picker
     * results fill the address from getShortAddress, initProtocolRecord from getFullAddress.
     */
    private String fShortAddress;
    private int fProvinceId, fCityId, fCountyId, fCountryId;
    private String tShortAddress;
    private int tProvinceId, tCityId, tCountyId, tCountryId;
    /**
     * Launches this screen titled "录入运单" with the order to prefill; initView casts the "orderBean"
     * extra back and fills the form from it at once.
     */
    public static void start(Activity context, OrderBean bean) {
        Bundle extra = new Bundle();
        extra.putString("title", "录入运单");
        extra.putSerializable("orderBean", bean);
        Tools.startActivity(context, PopupHistoryToPostGoodsActivity.class, extra);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first because initView configures the views that come from it.
        setContentView(R.layout.activity_post_goods);
        initView();
        // Asks for external storage write access through the base activity helper with request
        // code 2.
        requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    private void initView() {
        // Stored for getINSTANCE so other screens can reach the live form.
        INSTANCE = this;
        orderBean = new OrderBean();
        proBean = new ProtocolWayBean();
        // The intent extra replaces the blank OrderBean created just above, so the form always
        // starts from the order passed to start().
        orderBean = (OrderBean) (getIntent().getSerializableExtra("orderBean"));
        // Hiding at launch clears datePickShown and ends with the panel GONE.
        startAnimation(false);
        pick.setOnClickListener(this);
        cancel.setOnClickListener(this);
        datePick.setOnClickListener(this);
        datePickLayout.setOnClickListener(this);

        choosePayModes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // payModeIndex drives initMethods, which dims the spinner only for id 0. itemIdAtPosition
                // is the fallback later read through the preference.
                payModeIndex = (int) choosePayModes.getItemIdAtPosition(position);
                // Each selection reopens the preferences and stores the id in the editor under
                // POSITION.
                itemIdAtPosition = (int) choosePayModes.getItemIdAtPosition(position);
                mSp = getSharedPreferences(POSITION, MODE_PRIVATE);
                edit = mSp.edit();
                edit.putInt(POSITION, itemIdAtPosition);
                initMethods();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Must run after orderBean is read, as it dereferences both of its locations.
        initHistoryRecord();


        chooseStoreHouse.setOnCheckedChangeListener(this);
        // The same dialog is set up twice; showStore(true) plus the store callback is the path
        // that collects a user name and password.
        bindingStore = new InputDialog(this);
        bindingStore.showStore(true)
                .setTitle("仓储账号绑定")
                .setOnInputCallBack(new InputDialog.OnInputCallBack() {
                    @Override
                    public boolean onCallback(String res) {
                        // Plain-input path: opens the warehouse screen titled "进仓/出仓" and reports
                        // the input as handled.
                        Tools.startActivity(context, StoreHouse.class, "进仓/出仓");
                        return true;
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling hides the warehouse options section.
                        findById(R.id.chooseStoreHouseLayout).setVisibility(View.GONE);
                    }
                });
        bindingStore.showStore(true)
                .setTitle("仓储账号绑定")
                .setOnStoreInputCallBack(new InputDialog.OnStoreInputCallBack() {
                    @Override
                    public boolean onCallback(String userName, String userPswd) {
                        Tools.log("userName:" + userName);
                        // Returns false while a field is empty, so the dialog is told the input
                        // was not accepted; true is returned only once the bind request has been
                        // posted.
                        if (Tools.isEmpty(userName)) {
                            Tools.toast("仓储系统用户名不能为空!");
                        } else if (Tools.isEmpty(userPswd)) {
                            Tools.toast("仓储系统密码不能为空!");
                        } else {
                            // The shared params map is cleared so keys from an earlier request do
                            // not ride along with the credentials.
                            params.clear();
                            params.put("userName", userName);
                            params.put("userPassword", userPswd);
                            // The reply comes back to onResult, where a URL containing
                            // "bind2store" ticks the warehouse box.
                            postDatas("https://api.example/users/" + perference.getUserBean().id + "/bind2store", params, true);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onCancel() {
                        //默认勾选消失时 单选框回复默认状态
                        chooseStoreHouse.setChecked(false);
                        findById(R.id.chooseStoreHouseLayout).setVisibility(View.GONE);
                    }
                });
        showProtocolTime();


    }

    /**
     * Maps the selected pay-mode id to the quantity hint; id 0 is the unselected entry, so the
     * spinner is dimmed, while ids 1 to 6 restore full opacity. Ids outside 0 to 6 change nothing,
     * and for example id 3 gives the hint "填写立方数(方)".
     */
    private void initMethods() {
        switch (payModeIndex) {
            case 0:
                choosePayModes.setAlpha(0.2f);
                setHint("填写重量(吨)");
                break;
            case 1:
                choosePayModes.setAlpha(1.0f);
                setHint("填写重量(吨)");
                break;
            case 2:
                choosePayModes.setAlpha(1.0f);
                setHint("填写车次");
                break;
            case 3:
                choosePayModes.setAlpha(1.0f);
                setHint("填写立方数(方)");
                break;
            case 4:
                choosePayModes.setAlpha(1.0f);
                setHint("填写货柜(1*20)数量");
                break;
            case 5:
                choosePayModes.setAlpha(1.0f);
                setHint("填写货柜(2*20)数量");
                break;
            case 6:
                choosePayModes.setAlpha(1.0f);
                setHint("填写货柜(1*40)数量");
                break;
        }
    }

    /**
     * Shows the protocol notice only when the user has an agreement expiry date. The date is
     * parsed as yyyy-MM-dd, which means local midnight, so from the first moment of the expiry day
     * onward the already-expired wording is used. A parse failure is only logged, leaving the
     * notice visible with its layout text.
     */
    public void showProtocolTime() {
        if (isNotEmpty(perference.getUserBean().agreementExpiresTime)) {
            show(R.id.protocol);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // agreementExpiresTime
                Date agreementExpiresTime = sdf.parse(perference.getUserBean().agreementExpiresTime);
                String text;
                if (System.currentTimeMillis() > agreementExpiresTime.getTime()) {
                    text = "协议时间在" + perference.getUserBean().agreementExpiresTime + "到期";
                } else {
                    text = "协议时间即将在" + perference.getUserBean().agreementExpiresTime + "到期";
                }
                protocol.setText(text);
            } catch (Exception e) {
                log("postGoods:" + e.toString());
            }

        }
    }

    /**
     * Returns the activity so hint updates can be chained.
     */
    public PopupHistoryToPostGoodsActivity setHint(String hint) {
        goodsWeight.setHint(hint);
        return this;
    }

    @Override
    public void onClick(View v) {
        // Central click handler: address and contact buttons open list or picker screens with a
        // request code, time buttons toggle the wheel panel, and pick copies the chosen time into
        // a field.
        switch (v.getId()) {

            case R.id.commit:
                commit();
                break;
            case R.id.from:
                // The string resource is the child screen's title; the address comes back under
                // "address".
                Tools.startActivityForResult(context, ChooseAddressActivity.class, R.string.from, FromLocation);
                break;
            case R.id.to:
                Tools.startActivityForResult(context, ChooseAddressActivity.class, R.string.to, ToLocation);
                break;
            // Tapping an input box closes an open time panel so it does not cover the keyboard.
            case R.id.goodsName://点击编辑框，隐藏时间选择窗口
            case R.id.goodsWeight://点击重量编辑框，隐藏时间选择窗口
                if (datePickShown) {
                    startAnimation(false);
                }
                break;
            case R.id.loadingTime://装货时间,显示时间选择器
            case R.id.loadingTimeLayout:
            case R.id.btnLoadTime:
                // The wheels are built only once, the first time either time button is used,
                // because initWheelView fills both beans.
                if (loadingBean == null || unLoadingBean == null) {
                    initWheelView();
                }
                // whichOne is set before the panel opens so a later pick writes into the load
                // field.
                whichOne = Loading;
                if (!datePickShown) {
                    startAnimation(true);
                } else {
                    startAnimation(false);
                }
                break;
            case R.id.unLoadingTime://卸货时间
            case R.id.unLoadingTimeLayout:
            case R.id.btnUnLoadTime:
                if (loadingBean == null || unLoadingBean == null) {
                    initWheelView();
                }
                whichOne = UnLoading;
                if (!datePickShown) {
                    startAnimation(true);
                } else {
                    startAnimation(false);
                }
                break;
            case R.id.history://显示历史下单纪录
                VListActivity.start(context, R.string.history_goods, History);
                break;
            case R.id.protocol_way://显示之前协议
                VListActivity.start(context, R.string.pro_way, ProtocolWay);
                break;
            case R.id.et_from:
                // The detailed-address screen needs a province/city/county/country, so it opens
                // only once a from location exists in either the order or the protocol.
                if (isNotEmpty(orderBean.fromLocation)||(isNotEmpty(proBean.fromLocation))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("fShortAddress",fShortAddress);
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
            case R.id.et_to:
                // Same guard for the unloading side, using the cached t* ids.
                if (isNotEmpty(orderBean.toLocation)||(isNotEmpty(proBean.toLocation))) {

                    Bundle bundle = new Bundle();
                    bundle.putString("tShortAddress",tShortAddress);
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
                // The "出仓" title goes with OutStore and the "入仓" title goes with InStore. The
                // request code picks which orderBean id field the result fills.
                extra.putInt("type", PopupHistoryToPostGoodsActivity.OutStore);
                Tools.startActivityForResult(context, StoreHouse.class, extra, PopupHistoryToPostGoodsActivity.OutStore);
                break;
            case R.id.putStore:
                extra = new Bundle();
                extra.putString("title", "入仓");
                extra.putInt("type", PopupHistoryToPostGoodsActivity.InStore);
                Tools.startActivityForResult(context, StoreHouse.class, extra, PopupHistoryToPostGoodsActivity.InStore);
                break;
            case R.id.cancel:
                startAnimation(false);
                break;
            case R.id.pick:
                // The keyboard is hidden first so the panel's result is not covered.
                Tools.hideKeyboard(goodsName);
                // Both beans point at the same TimeBean after initWheelView, so the text written
                // is the wheel's current time either way; only the target field differs.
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
     * Both location checks accept the protocol bean as a substitute, but the request body always
     * carries orderBean's locations as JSON. The quantity text and the static priceMethod go
     * alongside, and the reply is handled by onResult's non-bind branch.
     */
    public void getPlans() {//获取方案
        if (isEmpty(orderBean.fromLocation) && isEmpty(proBean.fromLocation)) {
            toast("请输入提货地");
        } else if (isEmpty(orderBean.toLocation) && isEmpty(proBean.toLocation)) {
            toast("请输入卸货地");
        } else {
            params.put("fromLocation", gson.toJson(orderBean.fromLocation));
            params.put("toLocation", gson.toJson(orderBean.toLocation));
            params.put("weight", getText(goodsWeight));
            params.put("priceMethod", priceMethod);
            getDatas("http://api.example/orders/plans", params);
        }
    }

    /**
     * 用户提交订单
     */
    private void commit() {
        // Checks run top to bottom and the first failure shows its toast and stops. A quantity of
        // 0 passes, since only values below zero are rejected, and a stored pay-mode position of 0
        // means nothing was chosen.
        if (isEmpty(getText(from))) {
            toast("请选择提货地");
        } else if (isEmpty(getText(to))) {
            toast("请选择卸货地");
        } else if (isEmpty(et_from)) {
            toast("请输入详细提货地址");
        } else if (isEmpty(et_to)) {
            toast("请输入详细卸货地址");
        } else if (isEmpty(goodsName)) {
            toast("请输入货品名称");
        } else if (isEmpty(goodsWeight)) {
            toast("请输入货物数量");
        } else if (!Tools.isNumber(getText(goodsWeight))) {
            toast("请输入正确的货物数量");
        } else if (Double.valueOf(getText(goodsWeight)) < 0) {
            toast("货物数量须大于0");
        } else if (mSp.getInt(POSITION, itemIdAtPosition) == 0) {
            toast("请选择计费方式");
        }
        else if (isEmpty(loadingTime)) {
            toast("请输入装货时间");
        }
        else if (isEmpty(orderBean.consignee)) {
            toast("请选择收货人");
        } else if (isEmpty(orderBean.pickupContact)) {
            toast("请选择提货联系人");
        } else {
            //检测装卸货时间 ，卸货时间不能早于装货时间
            try {
                // Both times are parsed as "yyyy-MM-dd HH:mm", the format TimeBean text is
                // expected to follow. Equal times pass because only a strictly later load time is
                // refused, and a parse failure is logged and the commit carries on.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");//小写的mm表示的是分钟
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
            //计算方式
            if (mSp.getInt(POSITION, itemIdAtPosition) != 0) {
                priceMethod = mSp.getInt(POSITION, itemIdAtPosition);
            }

            // The form values are copied into orderBean before either branch, so ConfirmOrder and
            // the plans request both see the edited data.
            orderBean.getPrice().setPriceMethod(priceMethod);
            orderBean.setGoodsName(getText(goodsName));
            orderBean.setGoTime(getText(loadingTime));
            orderBean.setToTime(getText(unLoadingTime));
            orderBean.setRemark(getText(userMark));
            orderBean.setGoodsWeight(getText(goodsWeight));
            //数量大于0时先获取方案，否则直接确认订单

            if (Double.valueOf(getText(goodsWeight)) > 0) {
                getPlans();
            } else {
                ConfirmOrder.start(context, orderBean, total_price, orderNo, priceMethod);
            }
        }
    }

    public static PopupHistoryToPostGoodsActivity getINSTANCE() {
        return INSTANCE;
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        // Both network calls report here, told apart by the URL; anything other than the bind call
        // is treated as the plans reply.
        if (url.contains("bind2store")) {
            //绑定成功
            chooseStoreHouse.setChecked(true);
        } else {
            // The quantity is parsed again from the field at reply time, so edits made while the
            // request was in flight are what gets stored.
            orderBean.weight = Double.valueOf(getText(goodsWeight));

            getPlans = true;
            plans.clear();
            // With an empty body nothing further happens and no screen opens; a missing
            // total_price becomes 0, and a missing orderNo shows a toast instead of opening
            // ConfirmOrder.
            if (Tools.isNotEmpty(response.getData())) {
                JSONObject obj = new JSONObject(response.getData());
                //取total_price赋值给ConfirmOrder
                if (obj.has("total_price")) {
                    total_price = obj.getDouble("total_price");
                } else {
                    total_price = 0;
                }
                if (obj.has("orderNo")) {
                    orderNo = obj.getString("orderNo");
                    ConfirmOrder.start(context, orderBean, total_price, orderNo, priceMethod);
                } else {
                    toast("未能生成运单号,请联系客服");
                }

            }

        }

    }

    /**
     * 选择仓储
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unticking, or ticking with a bound store account, shows or hides the store layout;
        // ticking without a bound account opens the store-binding dialog.
        if (buttonView.getId() == R.id.chooseStoreHouse && (!isChecked || perference.getUserBean().getStoreUid() != 0)) {
            if (isChecked) {
                if (datePickShown) {
                    startAnimation(false);
                }
                Tools.hideKeyboard(chooseStoreHouse);
                findById(R.id.chooseStoreHouseLayout).setVisibility(View.VISIBLE);
            } else findById(R.id.chooseStoreHouseLayout).setVisibility(View.GONE);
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


    /**
     * Copies the text of the wheel's current item into loadingBean, which is also unLoadingBean,
     * so a finished scroll updates the time for both fields.
     */
    @Override
    public void onScrollingFinished(WheelView wheel) {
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
        // After the year or month changes, fitDayWheel returns a new day adapter that replaces
        // dAdapter so later day reads use the refitted range.
        if (wheel.getId() == R.id.year || wheel.getId() == R.id.month) // 日跟随所选年月
            dAdapter = Tools.fitDayWheel(this, day, loadingBean);
    }

    /**
     * 显示或隐藏时间选择器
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

    /**
     * Only an OK result with data is applied; anything else is logged. Each request code writes
     * its pick into orderBean, proBean or the warehouse fields and refreshes the matching view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case FromLocation:
                    getPlans = true;
                    // The display uses the full address, while the short address and region ids
                    // are cached for the detailed-address screen.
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
                case ToLocation:
                    getPlans = true;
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
                case ProtocolWay:
                    // A protocol replaces proBean and resets the form through initProtocolRecord.
                    proBean = (ProtocolWayBean) data.getSerializableExtra("protocolway");
                    initProtocolRecord();
                    break;
                case History://填写货物-历史下单记录
                    // A history pick replaces the whole order object, so any earlier edits held in
                    // orderBean are dropped before the form is refilled.
                    orderBean = (OrderBean) data.getSerializableExtra("history");
                    initHistoryRecord();
                    break;
                case EtFrom://填写货物-详细地址
                    // The detailed-address result comes back under "addre" and replaces the whole
                    // from location, not just its street text.
                    orderBean.fromLocation = (LocationBean) data.getSerializableExtra("addre");
                    et_from.setText(orderBean.fromLocation.address);
                    break;
                case EtTo://填写货物-详细地址
                    orderBean.toLocation = (LocationBean) data.getSerializableExtra("addre");
                    et_to.setText(orderBean.toLocation.address);
                    break;
                case Consignor://填写货物-收货人
                    UserInfoBean consignee = (UserInfoBean) data.getSerializableExtra("consignor");
                    orderBean.consignee = consignee;
                    chooseConsignor.setText(consignee.name + "(" + consignee.mobile + ")");
                    break;
                case ConsignorContact://提货联系人
                    UserInfoBean consignorContact = (UserInfoBean) data.getSerializableExtra("consignor");
                    orderBean.pickupContact = consignorContact;
                    chooseConsignorContact.setText(consignorContact.name + "(" + consignorContact.mobile + ")");
                    break;
                case InStore:
                    // Unticking the box runs onCheckedChanged's unchecked path, which hides the
                    // warehouse section, and the checkbox label then shows the chosen warehouse.
                    bean = (StoreBean) data.getSerializableExtra("data");
                    chooseStoreHouse.setChecked(false);
                    chooseStoreHouse.setText(bean.warehouseName);
                    orderBean.inStoreId = bean.viewId;
                    log("入仓:" + bean.viewId);
                    break;
                case OutStore:
                    bean = (StoreBean) data.getSerializableExtra("data");
                    chooseStoreHouse.setChecked(false);
                    chooseStoreHouse.setText(bean.warehouseName);
                    orderBean.outStoreId = bean.viewId;
                    log("出仓:" + bean.viewId);
                    break;
            }
        } else {
            log("获取数据失败");
        }
    }

    /**
     * Loads a saved protocol: it shows the route, selects its price method in the spinner (a
     * changed selection reaches the spinner listener) and caches the region ids. It then clears
     * every goods and contact field, so a protocol brings only the route and pricing.
     */
    private void initProtocolRecord() {
        from.setText(proBean.fromLocation.getFullAddress());
        to.setText(proBean.toLocation.getFullAddress());
        method = proBean.getPrice().getPriceMethod();
        choosePayModes.setSelection(method, true);
        //默认需要的地址ID
        if (isNotEmpty(proBean.fromLocation)) {
            //来源
            fShortAddress = proBean.fromLocation.getFullAddress();
            fProvinceId = proBean.fromLocation.provinceId;
            fCityId = proBean.fromLocation.cityId;
            fCountyId = proBean.fromLocation.countyId;
            fCountryId = proBean.fromLocation.countryId;
            //目的地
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
     * Like initMethods but keyed on the protocol's method; ids 1 to 6 only set the hint, and any
     * other value dims the spinner and falls back to the tonnage hint. For example, method 2 gives
     * "填写车次".
     */
    private void initMethod() {
        switch (method) {
            case 1:
                goodsWeight.setHint("填写重量(吨)");
                break;
            case 2:
                goodsWeight.setHint("填写车次");
                break;
            case 3:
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
                choosePayModes.setAlpha(0.2f);
                goodsWeight.setHint("填写重量(吨)");
                break;
        }
    }

    /**
     * Fills every field from orderBean, showing short addresses and caching them with the region
     * ids for the detailed-address screen. Consignee and pickup contact are shown only when
     * present.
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

        if (orderBean.consignee != null) {
            chooseConsignor.setText(orderBean.consignee.name + "(" + orderBean.consignee.mobile + ")");
        }
        if (orderBean.pickupContact != null) {
            chooseConsignorContact.setText(orderBean.pickupContact.name + "(" + orderBean.pickupContact.mobile + ")");
        }
        goodsName.setText(orderBean.goodsName);
        //光标停留在结束
        goodsName.setSelection(orderBean.goodsName.length());
        // The double weight becomes text by concatenation, so 3 shows as "3.0" and an order
        // without weight shows "0.0".
        goodsWeight.setText("" + orderBean.weight);
        userMark.setText(orderBean.remark);
        // The price is cleared so that a history order does not bring its old quote. commit later
        // calls orderBean.getPrice().setPriceMethod, which relies on getPrice
        // returning an object here.
        orderBean.price = null;
    }

    //初始化时间选择等控件
    private void initWheelView() {
        // Builds the five wheels centred on the current local time and seeds loadingBean with the
        // same values.
        Calendar c = Calendar.getInstance();
        //年月日时分
        // 二十四小时制
        int curYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get the 1-12 month shown on the wheel.
        int curMonth = c.get(Calendar.MONTH) + 1;
        int curDate = c.get(Calendar.DATE);
        int curHour = c.get(Calendar.HOUR_OF_DAY);
        int curMin = c.get(Calendar.MINUTE);
        loadingBean = new TimeBean();
        unLoadingBean = new TimeBean();
        loadingBean.year = curYear + "";
        loadingBean.month = curMonth + "";
        loadingBean.day = curDate + "";
        loadingBean.hour = curHour + "";
        loadingBean.min = curMin + "";
        // After this line both names refer to one TimeBean; the object created two lines above is
        // no longer referenced.
        unLoadingBean = loadingBean;


        // The year range is curYear-10 to curYear+10, 21 entries, so index 10 is the current year.
        yAdapter = new NumericWheelAdapter(this, curYear - 10, curYear + 10);
        yAdapter.setLabel("年");
        year.setViewAdapter(yAdapter);
        year.addScrollingListener(this);
        year.setCurrentItem(10);

        monAdapter = new NumericWheelAdapter(this, 1, 12);
        monAdapter.setLabel("月");
        month.setViewAdapter(monAdapter);
        month.addScrollingListener(this);
        // The month wheel starts at 1, so index curMonth-1 is the current month; the day wheel
        // below uses curDate-1 the same way.
        month.setCurrentItem(curMonth - 1);

        // The day range starts from the month in effect when the wheels are built; scrolling the
        // month or year wheel rebuilds dAdapter for the month picked (onScrollingFinished).
        int maxDay = Tools.getDaysInMonth(curYear, curMonth);
        dAdapter = new NumericWheelAdapter(this, 1, maxDay);
        dAdapter.setLabel("日");
        day.setViewAdapter(dAdapter);
        day.addScrollingListener(this);
        day.setCurrentItem(curDate - 1);

        // The hour and minute ranges start at 0, so the current value is itself the wheel index.
        hAdapter = new NumericWheelAdapter(this, 0, 23);
        hAdapter.setLabel("时");
        hour.setViewAdapter(hAdapter);
        hour.addScrollingListener(this);
        hour.setCurrentItem(curHour);

        minAdapter = new NumericWheelAdapter(this, 0, 59);
        minAdapter.setLabel("分");
        min.setViewAdapter(minAdapter);
        min.addScrollingListener(this);
        min.setCurrentItem(curMin);
    }
}
