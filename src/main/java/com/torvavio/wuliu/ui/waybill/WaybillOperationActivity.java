/*
 * Shows one waybill and offers the actions that the current user role may take at its status: a
 * header of order details, a list of track entries and a map with the driver position, the planned
 * driving route and the recorded path. The order arrives either as a serialized extra or is
 * fetched by id; every server reply comes back through onResult, which tells replies apart by URL
 * substrings. After an order is parsed, refreshView builds the header once, initRoleOperation
 * picks which action button is visible through showBtn, and initMap starts a one-shot location fix
 * whose callback centers the camera and requests a route. Action buttons post to the server, and
 * each successful post triggers a refetch of the order and its tracks, so the visible button
 * follows the new status. The shared params map carries request bodies, and msg.obj holds the
 * latest location fix for the arrival handler.
 */
package com.torvavio.wuliu.ui.waybill;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.maps2d.overlay.DrivingRouteOverlay;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.torvavio.wuliu.R;
import com.torvavio.wuliu.adapter.WayBillAdapter;
import com.torvavio.wuliu.bean.CarBean;
import com.torvavio.wuliu.bean.DriversBean;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.bean.TracksBean;
import com.torvavio.wuliu.bean.TransListBean;
import com.torvavio.wuliu.bean.WayOrdersBean;
import com.torvavio.wuliu.dialog.PromptDialog;
import com.torvavio.wuliu.pop.PopupCallPhone;
import com.torvavio.wuliu.pop.PopupInputDialog;
import com.torvavio.wuliu.services.LocationServices;
import com.torvavio.wuliu.tools.StatusColorUtils;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.torvavio.wuliu.ui.MainActivity;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.ui.postgoods.OrderBill;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.GsonTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for location fixes, map marker and info-window events, route
 * search results, view clicks and input-dialog results, so every callback below runs against the
 * same fields.
 */
@SuppressWarnings("deprecation")
public class WaybillOperationActivity extends BaseActivity implements
        AMapLocationListener, LocationSource, AMap.OnMarkerClickListener,
        RouteSearch.OnRouteSearchListener, AMap.OnInfoWindowClickListener,
        AMap.InfoWindowAdapter, View.OnClickListener, PopupInputDialog.OnInputCallBack {

    /**
     * Zoom level used when the camera is moved to the driver or pickup point in onLocationChanged.
     */
    private static final int ZOOM = 15;
    /**
     * Request codes for the list screen opened by VListActivity; onActivityResult tells a picked
     * car (1) from a picked driver (0) by them.
     */
    private static final int Car = 1;
    private static final int Driver = 0;
    /**
     * Message codes for mHandler; both end in posting the arrival with coordinates, the difference
     * being whether a validateCode was put into params first by onCallback.
     */
    private static final int MSG_LOC_UN_CODE = 3;// 到货不需验证码
    private static final int MSG_LOC_CODE = 4;// 到货需验证码

    /**
     * Taken from mapView on the first initMap call only; later calls reuse the configured map.
     */
    private AMap aMap;
    /**
     * Stays null until initMap runs, and initMap destroys and replaces it each time, so onResume
     * and the driver arrival path restart whichever client is current.
     */
    private AMapLocationClient mLocationClient = null;
    /**
     * Last location read by mHandler when it builds the arrival request.
     */
    private AMapLocation loc = null;
    /**
     * Set by onActivityResult from the driver and car pickers; distributeOrder refuses to post
     * until both are present, and selectCar needs the driver first because it filters cars by
     * driverId.
     */
    private DriversBean driversBean;
    private CarBean carBean;
    @InjectView(id = R.id.listView)
    private ListView mListView;
    private WayBillAdapter mAdapter;


    /**
     * Filled in refreshView from either companyName or company on the pickup contact and
     * consignee, and shown in the header and the distribution panel.
     */
    private String pickupCompany;
    private String company;

    private TransListBean mTransListBean;
    /**
     * Backing list of mAdapter; the tracks reply clears and refills it in place so the adapter
     * keeps the same list object.
     */
    private ArrayList<TracksBean> mData;
    /**
     * Both rebuilt from the transList array of every tracks reply; latLngs feeds polyline().
     */
    private ArrayList<TransListBean> mTransList;
    private ArrayList<LatLng> latLngs;
    /**
     * Read from the "id" extra; start() never sets it, so it stays 0 there. A nonzero value means
     * the order must be fetched by id, and it also makes back navigation open MainActivity first.
     */
    private int orderId = 0;

    /**
     * Action buttons that showBtn treats as mutually exclusive: exactly the one passed in becomes
     * visible and the rest are hidden.
     */
    private static final int[] btnId = {R.id.track, R.id.authority, R.id.distribute
            , R.id.confirmation, R.id.confirmationFreight, R.id.upLoadReceipt, R.id.getGoods};
    private PopupCallPhone popupCallPhone;

    /**
     * Replaced on every tracks reply so points from an earlier reply are not drawn again.
     */
    private PolylineOptions polylineOptions;
    /**
     * Injected from the "myMsg" extra with default "false"; when true, back navigation only
     * finishes instead of opening MainActivity.
     */
    @InjectExtra(def = "false", name = "myMsg")
    public Boolean myMsg;

    /**
     * Holds the pickup time limit in hours typed through popupInputDialog; distributeOrder sends
     * its text as expireTime.
     */
    @InjectView(id = R.id.time)
    private TextView time;

    /**
     * Never sent itself; its obj field only carries the latest successful location fix, stored by
     * onLocationChanged and passed on by the arrival path.
     */
    private Message msg;//消息
    private OrderBean orderBean;
    private double longitude;
    private double latitude;

    protected Map<String, Object> param;
    /**
     * One dialog serves both the time-limit and verification-code inputs; the view id given to
     * initDialog comes back in onCallback to tell them apart.
     */
    private PopupInputDialog popupInputDialog;

    /**
     * Opens this screen with a title and the serialized order; no "id" extra is put, so the opened
     * screen starts from the given bean rather than fetching by id.
     */
    public static void start(Activity context, OrderBean bean) {
        Bundle extra = new Bundle();
        extra.putString("title", "运单操作");
        extra.putSerializable("orderBean", bean);
        Tools.startActivity(context, WaybillOperationActivity.class, extra);
    }

    @InjectView(id = R.id.map)
    private MapView mapView;

    /**
     * Each MapView lifecycle call is forwarded from the matching activity callback (create,
     * resume, pause, save state, destroy), as the 2D map SDK needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusColorUtils.getStatusBarHeight(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_operation);
        mapView.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        findById(R.id.leftImage).setOnClickListener(this);
        param = new HashMap<>();
        msg = new Message();
        // Either an order id or a whole order bean is expected; refreshView decides which path to
        // take from these two values.
        orderId = getIntent().getIntExtra("id", 0);
        orderBean = (OrderBean) getIntent().getSerializableExtra("orderBean");
        mData = new ArrayList<>();
        mTransList = new ArrayList<>();
        mTransListBean = new TransListBean();
        latLngs = new ArrayList<>();
        mAdapter = new WayBillAdapter(this, mData);
        polylineOptions = new PolylineOptions();
        // Asks for coarse location, used by the location client, and for phone calls, used by
        // PopupCallPhone; 6 is the request code.
        requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE}
                , 6);
        refreshView();
    }

    /**
     * With no bean, it fetches the order by id (and onResult calls back here once it is parsed) or
     * reports failure when there is no id either. With a bean, it builds the header, phone popup,
     * input dialog, role buttons and map.
     */
    private void refreshView() {
        if (orderBean == null) {
            if (orderId != 0) {
                getDatas("http://api.freight.example/orders/" + orderId);
            } else {
                toast("获取运单数据失败");
            }
        } else {
            // The header is added only while the list has none, so a second refreshView after a
            // refetch does not stack another copy of the order info.
            if (mListView.getHeaderViewsCount() == 0) {
                try {
                    // The bean is serialized to JSON and searched for "companyName" to decide
                    // which field holds the company names; if a contact is missing, the exception
                    // is caught and the header still builds with a null company.
                    if (GsonTools.toJson(orderBean).contains("companyName")) {
                        company = orderBean.consignee.companyName;
                        pickupCompany = orderBean.pickupContact.companyName;
                    } else{
                        company = orderBean.consignee.company;
                        pickupCompany = orderBean.pickupContact.company;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The header view repeats the order summary: goods name with weight and unit plus
                // order number, from and to addresses, departure time and, when present, arrival
                // time.
                LinearLayout orderInfo = (LinearLayout) View.inflate(this, R.layout.item_waybill_orderinfo, null);
                ((TextView) orderInfo.findViewById(R.id.goodsName)).setText(orderBean.getGoodsName() + "(" + orderBean.getWeight() + orderBean.price.getUnitText() + ") 运单号:" + orderBean.getOrderNumber());
                ((TextView) orderInfo.findViewById(R.id.step1Tv)).setText(orderBean.fromLocation.getFullAddress());
                ((TextView) orderInfo.findViewById(R.id.step3Tv)).setText(orderBean.toLocation.getFullAddress());
                ((TextView) orderInfo.findViewById(R.id.step2Tv)).setText(orderBean.getGoTime());
                // The arrival-time row and its divider stay in their layout default unless toTime
                // has a value.
                if (Tools.isNotEmpty(orderBean.toTime)) {
                    orderInfo.findViewById(R.id.line3).setVisibility(View.VISIBLE);
                    orderInfo.findViewById(R.id.step4Layout).setVisibility(View.VISIBLE);
                    ((TextView) orderInfo.findViewById(R.id.step4Tv)).setText(orderBean.getToTime());
                }
                // Consignee contact and company rows are shown only to role 3 (logistics), and
                // only when a consignee object exists.
                if (Tools.isNotEmpty(orderBean.consignee) && perference.getCurrentRole() == 3) {
                    orderInfo.findViewById(R.id.step5Layout).setVisibility(View.VISIBLE);
                    ((TextView) orderInfo.findViewById(R.id.tv_consignor)).setText("收货联系人：" + orderBean.consignee.name + "  " + orderBean.consignee.mobile);
                } else {
                    orderInfo.findViewById(R.id.step5Layout).setVisibility(View.GONE);
                }
                //公司名
                if (Tools.isNotEmpty(orderBean.consignee) && perference.getCurrentRole() == 3) {
                    orderInfo.findViewById(R.id.step52Layout).setVisibility(View.VISIBLE);
                    orderInfo.findViewById(R.id.line5).setVisibility(View.VISIBLE);
                    ((TextView) orderInfo.findViewById(R.id.tv_company)).setText("收货人公司:" + company);
                } else {
                    orderInfo.findViewById(R.id.step52Layout).setVisibility(View.GONE);
                }
                // Pickup contact and company rows follow the same rule; when a consignee also
                // exists, the divider above the pickup rows (line5) is turned on again.
                if (Tools.isNotEmpty(orderBean.pickupContact) && perference.getCurrentRole() == 3) {
                    orderInfo.findViewById(R.id.step7Layout).setVisibility(View.VISIBLE);
                    orderInfo.findViewById(R.id.line52).setVisibility(View.VISIBLE);
                    if (Tools.isNotEmpty(orderBean.consignee))
                        orderInfo.findViewById(R.id.line5).setVisibility(View.VISIBLE);
                    ((TextView) orderInfo.findViewById(R.id.tv_pcn)).setText("提货联系人：" + orderBean.pickupContact.name + "  " + orderBean.pickupContact.mobile);
                } else {
                    orderInfo.findViewById(R.id.step7Layout).setVisibility(View.GONE);
                }
                //公司名
                if (Tools.isNotEmpty(orderBean.pickupContact) && perference.getCurrentRole() == 3) {
                    orderInfo.findViewById(R.id.step72Layout).setVisibility(View.VISIBLE);
                    orderInfo.findViewById(R.id.line7).setVisibility(View.VISIBLE);
                    ((TextView) orderInfo.findViewById(R.id.tv_pcc)).setText("提货人公司：" + pickupCompany);
                } else {
                    orderInfo.findViewById(R.id.step72Layout).setVisibility(View.GONE);
                }
                // The header is added before the adapter is set, the order older ListView versions
                // require for header views.
                mListView.addHeaderView(orderInfo);
                mListView.setAdapter(mAdapter);
            }

            //初始化电话
            if (isNotEmpty(orderBean))
                popupCallPhone = new PopupCallPhone(context, orderBean);
            //初始化弹出输入框
            popupInputDialog = new PopupInputDialog(this);
            // The activity receives the typed value in onCallback, together with the view id
            // passed to initDialog.
            popupInputDialog.setOnInputCallBack(this);
            //按不同角色分发功能
            initRoleOperation();

            //初始化地图
            initMap();
        }

    }

    /**
     * Dispatches every clickable control on the screen; controls that must not repeat are guarded
     * by the fast-click check.
     */
    @Override
    public void onClick(View v) {
        // Clicks arriving too soon after the previous one are dropped, which keeps double taps
        // from posting the same request twice.
        if (isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.leftImage:
                // When opened by order id while logged in and not from a message, MainActivity is
                // started before finishing so back does not leave the app; onKeyDown does the same
                // for the hardware back key.
                if (orderId != 0&&perference.isLogin()&&!myMsg) {
                    Tools.startActivity(this,MainActivity.class);
                }
                finish();
                break;
            case R.id.myDriver:
                // The driver picker returns through onActivityResult with request code Driver.
                VListActivity.start(context,R.string.list_driver,Driver);
                break;
            case R.id.myCar:
                selectCar();
                break;
            case R.id.limitTime:
                // The time limit accepts digits only; onCallback receives it under R.id.limitTime.
                popupInputDialog.setProhibitChinese(true);
                popupInputDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
                popupInputDialog.initDialog(v.getId(), getText(time), "提货限制时间/小时").show();
                break;
            case R.id.track:
                track();
                break;
            case R.id.authority:
                authority();
                break;
            case R.id.distribute:
                // Heavy orders priced per unit 1 get a choice between splitting and dispatching.
                // For example, weight 45 with price unit 1 opens the choice dialog, while weight
                // 45 with another unit, or weight 30, dispatches directly.
                if (orderBean.getWeight() >= 40 && orderBean.price.getPriceUnit() == 1) {
                    chooseSeparateOrDistribute();
                } else
                    distributeOrder();
                break;
            case R.id.separate_bill:
                separateOrder();
                break;
            case R.id.confirmation:
                // When the order needs a code, the code is collected first and onCallback
                // continues the arrival; otherwise arrival is confirmed at once.
                if (orderBean.isNeedVerifyCode()) {
                    popupInputDialog.setProhibitChinese(true);
                    popupInputDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
                    popupInputDialog.initDialog(v.getId(), getText(time), "验证码").show();
                    popupInputDialog.setPromptText("请向收货人索取收货验证码");
                } else {
                    // For drivers, a location request is started and the handler is sent msg.obj
                    // as it stands now, which is the fix stored by the last onLocationChanged (or
                    // null before any fix), since startLocation reports back asynchronously.
                    if (perference.getCurrentRole() == 1) {
                        mLocationClient.startLocation();
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_LOC_UN_CODE, msg.obj));
                    } else {
                        // Other roles post the arrival without coordinates.
                        postDatas("http://api.freight.example/orders/" + orderBean.id + "/arrive");
                    }
                }
                break;
            case R.id.cancle:
                cancel();
                break;
            case R.id.upLoadReceipt:
                upLoadReceipt();
                break;
            case R.id.getGoods:
                gettingGoods();
                break;
            case R.id.confirmationFreight:
                confirmationFreight();
                break;
            case R.id.callPhone:
                popupCallPhone.showAtBottom();
                break;
            case R.id.rightTxt:
                // Exception reporting opens the photo upload screen in Exception mode; consignors
                // (role 2) are excluded here as well as in initRoleOperation.
                if (perference.getCurrentRole() != 2) {
                    UpLoadPicActivity.start(context, UpLoadPicActivity.Exception, orderBean.id);
                }
                break;
            default:
                break;
        }
    }

    //取消运单
    private void cancelOrder() {
        // Asks for confirmation and then posts the order id to the cancel endpoint; onResult
        // handles the reply by refetching and then finishing the screen.
        final PromptDialog coDialog = new PromptDialog(context);
        coDialog.setRightBtnText("是").setLeftBtnText("否").setTitleColor(Color.parseColor("#000000")).setRightBtnTextColor(Color.parseColor("#5CACEE"))
                .setLeftBtnTextColor(Color.parseColor("#5CACEE")).setTitle("是否确定取消运单？").showPromptText(false)
                .setRightBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        params.put("orderId", orderBean.id);
                        postDatas("http://api.freight.example/ordercancels", params);
                        if (coDialog != null) {
                            coDialog.dismiss();
                        }
                    }
                })
                .setLeftBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (coDialog != null) {
                            coDialog.dismiss();
                        }
                    }
                }).showCloseBtn(false);
        coDialog.show();
    }

    //拆单
    private void separateOrder() {
        SeparatebillActivity.start(context, orderBean);
    }

    /**
     * Walks every id in btnId, showing the match and hiding the rest; an id outside the list, such
     * as callPhone, therefore hides every listed button.
     */
    public void showBtn(int id) {
        for (int btn : btnId) {
            if (id == btn) {
                show(btn);
            } else {
                gone(btn);
            }
        }
    }

    /**
     * Role 1 is driver, 2 consignor, 3 logistics; any other role gets no action button set here.
     */
    private void initRoleOperation() {
        switch (perference.getCurrentRole()) {
            case 1://司机
                initDriverOperation();
                break;
            case 2://货主
                initConsignorOperation();
                break;
            case 3://物流
                initLogisticOperation();
                break;
            default:
                break;
        }
        //货主不能看到上报异常
        if (perference.getCurrentRole() != 2 && orderBean.status == 3) {
            show(R.id.rightTxt);
            rightTxt.setText("上报异常");
            rightTxt.setOnClickListener(this);
        } else {
            gone(R.id.rightTxt);
        }
    }

    //货主角色操作
    private void initConsignorOperation() {
        // Consignors can authorize a driver at status 2 or follow the track at status 8.
        if (orderBean.status == 2) {
            //授权司机
            showBtn(R.id.authority);
        } else if (orderBean.status == 8) {
            //追踪轨迹
            showBtn(R.id.track);
        }
        // Because showBtn hides every other listed button, an order needing price confirmation
        // shows only the confirm-freight button, even at status 2 or 8.
        if (orderBean.needOwnerComfirmPrice == 1) {
            //确认运费
            showBtn(R.id.confirmationFreight);
        } else {
            //不显示
            gone(R.id.confirmationFreight);
        }
    }

    //司机角色用到的操作
    private void initDriverOperation() {
        // Drivers move through pickup (2), arrival (3), receipt upload (4) and viewing (5); other
        // statuses leave the buttons as they are.
        switch (orderBean.status) {
            case 2:
                //提货
                initGettingGoods();
                break;
            case 3:
                //到货确认
                initConfirmation();
                break;
            case 4:
                //上传回单
                initUpLoadReceipt();
                break;
            case 5:
                //查看运单
                initOrderInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Logistics users see the distribution panel only while the order awaits assignment (status
     * 1); at any other status the divider and track list show instead.
     */
    private void initLogisticOperation() {
        if (orderBean.status == 1) {
            //运单待分配，显示
            show(R.id.distribution);
            gone(R.id.divider);
            gone(R.id.listView);
        } else {
            show(R.id.divider);
            show(R.id.listView);
            gone(R.id.distribution);
        }
        switch (orderBean.status) {
            case 1:
                //等待分配
                initDistribution();
                break;
            case 2:
                //提货
                initGettingGoods();
                break;
            case 3:
                //到货确认
                initConfirmation();
                break;
            case 4:
                //上传回单
                initUpLoadReceipt();
                break;
            case 5:
            case 6:
                //查看运单
                initOrderInfo();
                break;
            case 8:
                //追踪轨迹
                initTrack();
                break;
            default:
                break;
        }
    }

    //确认运费
    private void confirmationFreight() {
        final PromptDialog dialog = new PromptDialog(context);
        dialog.setRightBtnText("确认").setLeftBtnText("取消").setTitleColor(Color.parseColor("#000000")).setRightBtnTextColor(Color.parseColor("#5CACEE"))
                .setLeftBtnTextColor(Color.parseColor("#5CACEE")).setTitle("确认运费").setPrompt("确认运费将授权速达物流托运！")
                .setRightBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postDatas("http://api.freight.example/orders/" + orderBean.id + "/price/comfirm");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .setLeftBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).showCloseBtn(false);
        dialog.show();
    }

    //拆单或直接派单选择
    private void chooseSeparateOrDistribute() {
        final PromptDialog mSeparate = new PromptDialog(context);
        // The dialog can be dismissed with back, which leaves the order neither split nor
        // dispatched.
        mSeparate.setCancelable(true);
        mSeparate.setRightBtnText("拆 单").setLeftBtnText("直接派单").setTitleColor(Color.parseColor("#000000"))
                .setRightBtnTextColor(Color.parseColor("#5CACEE")).setLeftBtnTextColor(Color.parseColor("#5CACEE"))
                .setPrompt("重量大于等于40吨，是否拆单？").setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                separateOrder();
                mSeparate.dismiss();
            }
        }).setLeftBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSeparate != null)
                    distributeOrder();
                mSeparate.dismiss();
            }
        }).showCloseBtn(false);
        mSeparate.show();

    }

    //上传回单
    private void upLoadReceipt() {
        // The order weight is passed along with the id to the receipt upload screen.
        UpLoadReceiptActivity.start(this, UpLoadReceiptActivity.UpLoadReceipt, orderBean.id,orderBean.weight);
    }

    //追踪轨迹
    private void track() {
        OrderBill.start(context, orderBean);
    }

    /**
     * Builds an SMS text naming the driver, the driver's id number, the pickup time and the car
     * number, and hands it to Tools.sendMsg with an empty recipient; without a driver on the order
     * it only shows a toast.
     */
    private void authority() {
        if (orderBean.driver != null) {
            String msgContent = "现授权司机(" + orderBean.driver.name + "+" + orderBean.driver.idNumber + ")," +
                    "于" + orderBean.goTime + "来提货,请认准车牌号:" + orderBean.car.number + "," + "如有疑问请及时联系我。";
            Tools.sendMsg(context, "", msgContent);
        } else {
            toast("没有司机信息");
        }
    }

    //派单
    public void distributeOrder() {
        if (driversBean == null) {
            toast("请先选择司机");
        } else if (carBean == null) {
            toast("请先选择车辆");
        } else if (isEmpty(getText(time))) {
            toast("请输入提货限制时间");
        } else {
            // params is cleared first so the request carries exactly the time limit, car id and
            // driver user id.
            params.clear();
            params.put("expireTime", getText(time));
            params.put("carId", carBean.id);
            params.put("driverId", driversBean.userId);
            postDatas("http://api.freight.example/orders/" + orderBean.id + "/distribution", params);
        }
    }

    private void initTrack() {
        //追踪轨迹
        showBtn(R.id.track);
    }

    /**
     * The split button belongs to the distribution stage and is hidden once pickup is the next
     * step.
     */
    private void initGettingGoods() {
        //提货
        showBtn(R.id.getGoods);
        findViewById(R.id.separate_bill).setVisibility(View.GONE);
    }

    /**
     * Receipt upload shows only its own button and hides the cancel-pickup control.
     */
    private void initUpLoadReceipt() {
        //上传回单
        showBtn(R.id.upLoadReceipt);
        findViewById(R.id.cancle).setVisibility(View.GONE);
    }

    /**
     * callPhone is not in btnId, so this hides every listed action button.
     */
    private void initOrderInfo() {
        //查看运单
        showBtn(R.id.callPhone);
    }

    /**
     * Arrival confirmation also shows the cancel control, which in onClick cancels the pickup.
     */
    private void initConfirmation() {
        //到货确认
        showBtn(R.id.confirmation);
        findViewById(R.id.cancle).setVisibility(View.VISIBLE);
    }

    /**
     * Fills the status-1 panel, found through the activity's view tree, with the same summary the
     * header shows, under the same role-3 rules for contact and company rows.
     */
    private void initDistribution() {
        //等待分配
        showBtn(R.id.distribute);
        // Splitting is offered only for price unit 1, matching the split-or-distribute choice made
        // in onClick.
        if (orderBean.price.getPriceUnit() == 1) {
            findViewById(R.id.separate_bill).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.separate_bill).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.goodsName)).setText(orderBean.getGoodsName() + "(" + orderBean.getWeight() + orderBean.price.getUnitText() + ") 运单号:" + orderBean.getOrderNumber());
        ((TextView) findViewById(R.id.step1Tv)).setText(orderBean.fromLocation.getFullAddress());
        ((TextView) findViewById(R.id.step3Tv)).setText(orderBean.toLocation.getFullAddress());
        ((TextView) findViewById(R.id.step2Tv)).setText(orderBean.getGoTime());
        if (Tools.isNotEmpty(orderBean.toTime)) {
            findViewById(R.id.line3).setVisibility(View.VISIBLE);
            findViewById(R.id.step4Layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.step4Tv)).setText(orderBean.getToTime());
        }
        if (Tools.isNotEmpty(orderBean.consignee) && perference.getCurrentRole() == 3) {
            findViewById(R.id.step5Layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_consignor)).setText("收货联系人：" + orderBean.consignee.name + "  " + orderBean.consignee.mobile);
        } else {
            findViewById(R.id.step5Layout).setVisibility(View.GONE);
        }
        //公司名
        if (Tools.isNotEmpty(orderBean.consignee) && perference.getCurrentRole() == 3) {
            findViewById(R.id.step52Layout).setVisibility(View.VISIBLE);
            findViewById(R.id.line5).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_company)).setText("收货人公司:" + company);
        } else {
            findViewById(R.id.step52Layout).setVisibility(View.GONE);
        }
        if (Tools.isNotEmpty(orderBean.pickupContact) && perference.getCurrentRole() == 3) {
            findViewById(R.id.step7Layout).setVisibility(View.VISIBLE);
            findViewById(R.id.line52).setVisibility(View.VISIBLE);

            if (Tools.isNotEmpty(orderBean.consignee))
                findViewById(R.id.line5).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_pcn)).setText("提货联系人：" + orderBean.pickupContact.name + "  " + orderBean.pickupContact.mobile);
        } else {
            findViewById(R.id.step7Layout).setVisibility(View.GONE);
        }
        //公司名
        if (Tools.isNotEmpty(orderBean.pickupContact) && perference.getCurrentRole() == 3) {
            findViewById(R.id.step72Layout).setVisibility(View.VISIBLE);
            findViewById(R.id.line7).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_pcc)).setText("提货人公司：" + pickupCompany);
        } else {
            findViewById(R.id.step72Layout).setVisibility(View.GONE);
        }
    }

    //选择车辆
    public void selectCar() {
        if (driversBean == null) {
            toast("请先选择司机");
        } else {
            Bundle extra = new Bundle();
            extra.putInt("driverId", driversBean.userId);
            extra.putInt("titleId", R.string.list_car);
            VListActivity.start(context, extra, Car);
        }
    }

    /**
     * Replies are matched by URL substring in this order, so an action endpoint is recognized
     * before the generic branch; any reply matching none of them, such as a plain order fetch, is
     * parsed as an OrderBean in the last branch.
     */
    @Override
    public void onResult(String url, Response response) throws Exception {
        if (url.contains("distribution")) {
            //派单
            toast("派单成功");
            // After a successful action both the order and its tracks are fetched again, and the
            // new status then selects the visible button.
            if (orderBean != null) {
                getDatas("http://api.freight.example/orders/" + orderBean.id);
                getDatas("http://api.freight.example/orders/" + orderBean.id + "/tracks");
            }
        } else if (url.contains("unpicks")) {
            //取消提货
            toast("取消提货成功!");
            if (orderBean != null) {
                getDatas("http://api.freight.example/orders/" + orderBean.id);
                getDatas("http://api.freight.example/orders/" + orderBean.id + "/tracks");
            }
        } else if (url.contains("ordercancels")) {
            //取消运单
            toast("取消运单成功!");
            if (orderBean != null) {
                getDatas("http://api.freight.example/orders/" + orderBean.id);
                getDatas("http://api.freight.example/orders/" + orderBean.id + "/tracks");
            }
            // A cancelled order closes the screen right after the refetch requests are issued.
            mAdapter.notifyDataSetChanged();
            finish();
        } else if (url.contains("tracks")) {
            //追踪
            JSONArray jsonArray = new JSONArray(new JSONObject(response.getData()).optString("list"));
            // Old entries are cleared only when the new list has items, so an empty reply keeps
            // the previous entries on screen.
            if (jsonArray.length() > 0) {
                mData.clear();
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                mData.add(gson.fromJson(jsonArray.getString(i), TracksBean.class));
            }
            mAdapter.notifyDataSetChanged();

            //解析运输轨迹, 每次重新加载
            mTransList.clear();
            latLngs.clear();
            polylineOptions = new PolylineOptions();
            JSONArray transJsonArray = new JSONArray(new JSONObject(response.getData()).optString("transList"));
            for (int j = 0; j < transJsonArray.length(); j++) {
                TransListBean transBean = gson.fromJson(transJsonArray.getString(j), TransListBean.class);
                mTransList.add(transBean);
                // Each transport record adds one map point built as (latitude, longitude).
                latLngs.add(new LatLng(transBean.latitude, transBean.longitude));
            }
            //绘制轨迹
            if (latLngs.size() > 0) {
                polyline();
            }
        } else if (url.contains("arrive")) {
            //确认到货返回
            toast("送达完成");
            if (orderBean != null) {
                getDatas("http://api.freight.example/orders/" + orderBean.id);
                getDatas("http://api.freight.example/orders/" + orderBean.id + "/tracks");
            }
        } else if (url.contains("comfirm")) {
            //确认运费返回
            toast("已确认运费");
            if (orderBean != null) {
                getDatas("http://api.freight.example/orders/" + orderBean.id);
                getDatas("http://api.freight.example/orders/" + orderBean.id + "/tracks");
            }
        }
        //获取当前正在操作的运单
        else if (url.contains("http://api.freight.example/onwayOrders")) {
            WayOrdersBean wayOrdersBean = gson.fromJson(response.getData(), WayOrdersBean.class);
            int wayOrderId = wayOrdersBean.getOnwayOrderId();
            Intent intent = new Intent(this, LocationServices.class);
            intent.putExtra("wayOrderId", wayOrderId);
            startService(intent);
        } else {
            // A null parse shows the fetch failure toast; otherwise the bean replaces the current
            // order.
            orderBean = gson.fromJson(response.getData(), OrderBean.class);
            if (orderBean == null) {
                toast("获取运单数据失败");
            } else {
                // Without an id the header already exists, so only the buttons are re-chosen. With
                // an id the whole view is refreshed, including the one-time header, and the tracks
                // are requested; refreshView also re-runs initMap each time.
                if (orderId == 0) {
                    initRoleOperation();
                } else {
                    refreshView();
                    getDatas("http://api.freight.example/orders/" + orderId + "/tracks");
                }
            }
        }
    }


    /**
     * Cancelled pickers and results without data leave the chosen driver and car unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == Driver) {
                driversBean = (DriversBean) data.getSerializableExtra("driver");
                ((TextView) findById(R.id.driver)).setText(driversBean.name);
            } else if (requestCode == Car) {
                carBean = (CarBean) data.getSerializableExtra("car");
                ((TextView) findById(R.id.car)).setText(carBean.number);
            }
        }
    }

    /**
     * Map styling and the location source are set up once. The location client is recreated on
     * each call, and starting it leads to onLocationChanged, which draws the driver marker and
     * requests the route.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mylocation));
            myLocationStyle.strokeColor(Color.TRANSPARENT);
            myLocationStyle.radiusFillColor(Color.TRANSPARENT);
            myLocationStyle.strokeWidth(0.8f);
            aMap.setMyLocationStyle(myLocationStyle);
            aMap.setLocationSource(this);// 设置定位监听
            aMap.getUiSettings().setZoomControlsEnabled(false);

            //地图为普通模式
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        }
        // 重新载入运单时先释放上一个定位客户端
        if (mLocationClient != null)
            mLocationClient.onDestroy();
        // The previous client is destroyed first so only one client keeps reporting to this
        // listener.
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(this);
        mLocationClient.startLocation();
        aMap.setOnMarkerClickListener(this);// 添加点击marker监听事件
        aMap.setOnInfoWindowClickListener(this);// 添加显示infowindow监听事件
        aMap.setInfoWindowAdapter(this);// 添加显示infowindow监听事件
    }

    /**
     * Positions come from mLocationClient's listener rather than the map's my-location layer, so
     * these callbacks do nothing.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
    }

    @Override
    public void deactivate() {
    }

    /**
     * Location is stopped after the first callback, making each startLocation a single fix. A good
     * fix is kept in msg.obj, the camera centers on the driver's last known position or else on
     * the pickup point, and a driving route from the order's from location to its to location is
     * requested.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        mLocationClient.stopLocation();
        if (amapLocation != null && amapLocation.getErrorCode() == 0) {
            msg.obj = amapLocation;
            LatLonPoint from = new LatLonPoint(orderBean.fromLocation.latitude, orderBean.fromLocation.longitude);
            LatLonPoint to = new LatLonPoint(orderBean.toLocation.latitude, orderBean.toLocation.longitude);
            LatLng target;
            // The driver marker is added only when the order carries a driver location; its title
            // shows the car number and position time, and its info window opens at once.
            if (orderBean.driver != null && orderBean.driver.location != null) {
                target = new LatLng(orderBean.driver.location.latitude, orderBean.driver.location.longitude);
                MarkerOptions markerOptions = new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .draggable(false)
                        .title("司机位置(" + orderBean.car.number + ")" + orderBean.driver.location.getShortPositionTime())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mylocation));
                markerOptions.position(target);
                markerOptions.snippet(orderBean.driver.location.getFullAddress());
                Marker driverMarker = aMap.addMarker(markerOptions);
                driverMarker.showInfoWindow();
            } else {
                target = new LatLng(orderBean.fromLocation.latitude, orderBean.fromLocation.longitude);
            }
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, ZOOM));

            RouteSearch routeSearch = new RouteSearch(this);
            routeSearch.setRouteSearchListener(this);
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                    from, to);
            RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(
                    fromAndTo, 0, null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
            routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
        } else {
            toast("获取位置信息失败");
        }
    }

    /**
     * Each point is appended to the shared polylineOptions, then the map is cleared and the path
     * drawn again, so when the loop ends one green line through all points remains. Clearing also
     * removes the markers and route overlay drawn earlier.
     */
    public void polyline() {
        for (LatLng latLng : latLngs) {
            polylineOptions.add(new LatLng(latLng.latitude, latLng.longitude))
                    .color(Color.GREEN).width(10f);
            aMap.clear();
            aMap.addPolyline(polylineOptions);
        }
    }

    /**
     * Returning false lets the map apply its default marker-click handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Tools.toast("选择了" + marker.getTitle());
    }

    /**
     * Returning null from both adapter methods keeps the default info window, which shows the
     * title and snippet set on the marker.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Only the first path of a successful search is drawn, without node icons, and the camera is
     * fitted to it; an empty result shows a toast and a failed search is only logged.
     */
    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
                final DrivePath drivePath = result.getPaths().get(0);
                DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
                        this, aMap, drivePath,
                        result.getStartPos(),
                        result.getTargetPos());
                drivingRouteOverlay.setNodeIconVisibility(false);
                drivingRouteOverlay.addToMap();
                drivingRouteOverlay.zoomToSpan();
            } else {
                Toast.makeText(WaybillOperationActivity.this, "没有搜索到结果", Toast.LENGTH_SHORT).show();
            }
        } else {
            Tools.log("路径规划失败:" + errorCode);
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int rCode) {
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int rCode) {
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int rCode) {
    }

    /**
     * Push and analytics SDKs are paused alongside the map.
     */
    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
        mapView.onPause();
    }

    /**
     * The back key follows the same rule as the back arrow in onClick, then finishes and consumes
     * the event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (orderId != 0&&perference.isLogin()&&!myMsg) {
                Tools.startActivity(this,MainActivity.class);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each resume restarts location, if a client exists, and refetches the order, its tracks and
     * the user's in-transit order, so changes made on other screens show up on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if (mLocationClient != null)
            mLocationClient.startLocation();
        JPushInterface.onResume(this);
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);

        //刷新运单
        if (orderBean != null) {
            getDatas("http://api.freight.example/orders/" + orderBean.id);
            getDatas("http://api.freight.example/orders/" + orderBean.id + "/tracks");
            getDatas("http://api.freight.example/onwayOrders/" + perference.getUserBean().id, null, false);
        }

    }

    /**
     * The location client is destroyed with the activity so it stops reporting to a finished
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Always returns true. For the time limit, only the exact text "0" is refused; for arrival,
     * the code is stored in params and drivers go through the location handler, while others post
     * straight away.
     */
    @Override
    public boolean onCallback(int id, String input) {
        switch (id) {
            case R.id.limitTime:
                if (input.equals("0")) {
                    toast("提货限制时间须大于 0");
                } else {
                    time.setText(input);
                }
                break;
            case R.id.confirmation:
                params.put("validateCode", input);
                if (perference.getCurrentRole() == 1) {
                    mLocationClient.startLocation();
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_LOC_CODE, msg.obj));
                } else {
                    params.put("validateCode", input);
                    postDatas("http://api.freight.example/orders/" + orderBean.id + "/arrive", params);
                }
                break;
        }
        return true;
    }

    @Override
    public void onCancel() {

    }

    /**
     * Both codes put the fix's longitude and latitude into params, or 0.0 for both when the fix is
     * missing or has a nonzero error code, and then post the arrival with whatever else params
     * already holds, such as validateCode.
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOC_UN_CODE:
                    loc = (AMapLocation) msg.obj;
                    if (loc != null && loc.getErrorCode() == 0) {
                        params.put("longitude", loc.getLongitude());
                        params.put("latitude", loc.getLatitude());
                    } else {
                        //未获取到位置时使用默认值(0,0)
                        params.put("longitude", 0.0);
                        params.put("latitude", 0.0);
                    }
                    postDatas("http://api.freight.example/orders/" + orderBean.id + "/arrive", params);
                    break;
                case MSG_LOC_CODE:
                    loc = (AMapLocation) msg.obj;
                    if (loc != null && loc.getErrorCode() == 0) {
                        params.put("longitude", loc.getLongitude());
                        params.put("latitude", loc.getLatitude());
                    } else {
                        //未获取到位置时使用默认值(0,0)
                        params.put("longitude", 0.0);
                        params.put("latitude", 0.0);
                    }
                    postDatas("http://api.freight.example/orders/" + orderBean.id + "/arrive", params);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Confirming opens the photo upload screen in Delivery mode for this order; the pickup itself
     * is not posted here.
     */
    private void gettingGoods() {
        final PromptDialog dialog = new PromptDialog(context);
        dialog.setRightBtnText("提货").setLeftBtnText("取消").setTitleColor(Color.parseColor("#000000")).setRightBtnTextColor(Color.parseColor("#5CACEE"))
                .setLeftBtnTextColor(Color.parseColor("#5CACEE")).setTitle("立即提货").showPromptText(false)
                .setRightBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UpLoadPicActivity.start(context, UpLoadPicActivity.Delivery, orderBean.id);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .setLeftBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).showCloseBtn(false);
        dialog.show();
    }

    //取消提货
    private void cancel() {
        // Confirming posts the order id to the unpick endpoint; onResult shows the result and
        // refetches the order and tracks.
        final PromptDialog cancelDialog = new PromptDialog(context);
        cancelDialog.setRightBtnText("是").setLeftBtnText("否").setTitleColor(Color.parseColor("#000000")).setRightBtnTextColor(Color.parseColor("#5CACEE"))
                .setLeftBtnTextColor(Color.parseColor("#5CACEE")).setTitle("是否确定取消提货？").showPromptText(false)
                .setRightBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        params.put("orderId", orderBean.id);
                        postDatas("http://api.freight.example/unpicks", params);
                        if (cancelDialog != null) {
                            cancelDialog.dismiss();
                        }
                    }
                })
                .setLeftBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cancelDialog != null) {
                            cancelDialog.dismiss();
                        }
                    }
                }).showCloseBtn(false);
        cancelDialog.show();
    }
}
