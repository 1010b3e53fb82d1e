/*
 * Home screen that shows the user's waybill list, a slide-out side menu and menu entries that
 * depend on the user's role. onCreate builds the views, creates the state filter popup, starts the
 * location service and starts an update check. onResume reloads the list and sends three requests;
 * their replies come back through onResult, which refreshes the stored user profile, updates the
 * unread badge, or passes the in-transit order id to the location service. The filter popups write
 * the chosen value as a parameter into the shared OrderAdapter and then refresh it. The role
 * stored in preferences (1, 2 or 3) decides which menu items are visible and which handler takes
 * list taps, and the update callbacks move a progress dialog through download and install.
 */
package com.torvavio.wuliu.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.adapter.OrderAdapter;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.bean.UserBean;
import com.torvavio.wuliu.bean.WayOrdersBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.dialog.PromptDialog;
import com.torvavio.wuliu.pop.BasePopup;
import com.torvavio.wuliu.pop.PopupDateFilter;
import com.torvavio.wuliu.pop.PopupPostGoods;
import com.torvavio.wuliu.pop.PopupRegionFilter;
import com.torvavio.wuliu.pop.PopupStateFilter;
import com.torvavio.wuliu.services.LocationServices;
import com.torvavio.wuliu.services.LocationStatusManager;
import com.torvavio.wuliu.tools.DataCacheManager;
import com.torvavio.wuliu.tools.ResourceUtils;
import com.torvavio.wuliu.tools.StatusColorUtils;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.tools.UpdateManager;
import com.torvavio.wuliu.ui.common.AddDriverActivity;
import com.torvavio.wuliu.ui.common.CarActivity;
import com.torvavio.wuliu.ui.common.ChargeActivity;
import com.torvavio.wuliu.ui.common.ConsignorActivity;
import com.torvavio.wuliu.ui.common.SListActivity;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.ui.common.WebErpActivity;
import com.torvavio.wuliu.ui.setting.AuditWaybillActivity;
import com.torvavio.wuliu.ui.setting.CardActivity;
import com.torvavio.wuliu.ui.setting.FeedbackActivity;
import com.torvavio.wuliu.ui.setting.LoginActivity;
import com.torvavio.wuliu.ui.setting.UpdateActivity;
import com.torvavio.wuliu.ui.setting.UserSetting;
import com.torvavio.wuliu.ui.waybill.WaybillOperationActivity;
import com.torvavio.wuliu.widget.BadgeView;
import com.torvavio.wuliu.widget.SlideScreen;
import com.umeng.analytics.MobclickAgent;

import net.duohuo.dhroid.eventbus.ann.OnEvent;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.wiget.RImageView;
import net.duohuo.dhroid.wiget.VListView;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the menu and filter views, as the update manager's callback,
 * and as the list's item click listener, so each of those event sources calls back into this one
 * object.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, UpdateManager.UpdateCallback, AdapterView.OnItemClickListener {

    @InjectView(id = R.id.userName)
    private TextView userName;

    @InjectView(id = R.id.balance)
    private TextView balance;

    @InjectView(id = R.id.freezeBalance)
    private TextView freezeBalance;

    @InjectView(id = R.id.userPic)
    private RImageView userPic;

    @InjectView(id = R.id.topUserPic)
    private RImageView topUserPic;

    /**
     * Shows the score taken from the user profile reply in onResult.
     */
    @InjectView(id = R.id.tv_point)
    private TextView tv_point;

    /**
     * Shows the result of the update check, set in checkUpdateCompleted.
     */
    @InjectView(id = R.id.tv_new)
    private TextView tv_new;

    /**
     * Side menu container; most menu entries in onClick act only while isShowOn() is true, and the
     * back key and list taps close it first.
     */
    @InjectView(id = R.id.slideScreen)
    private SlideScreen slideScreen;

    /**
     * Checked to move the bottom selection back to the default tab after menu actions, and by the
     * state filter for any status other than 2 or 3.
     */
    @InjectView(id = R.id.home)
    private RadioButton home;

    @InjectView(id = R.id.listView)
    private VListView mListView;

    @InjectView(id = R.id.filterFrom)
    private CheckBox filterFrom;

    @InjectView(id = R.id.filterTo)
    private CheckBox filterTo;

    @InjectView(id = R.id.filterState)
    private CheckBox filterState;

    @InjectView(id = R.id.filterDate)
    private CheckBox filterDate;

    /**
     * Visible only in the driver layout; the state filter checks it when status id 2 is chosen.
     */
    @InjectView(id = R.id.unGetting)
    private RadioButton unGetting;

    @InjectView(id = R.id.unDelivery)
    private RadioButton unDelivery;

    /**
     * Driver idle switch; switchDriver checks it when the stored isFree is 0, and tapping it sends
     * the matching state to the server.
     */
    @InjectView(id = R.id.switchState)
    private CheckBox switchState;

    /**
     * Injected preferences that hold the login flag, the current role and the cached user bean,
     * which includes the session token.
     */
    @Inject
    private UserPerference perference;

    protected DataCacheManager dataCache;

    /**
     * Each filter popup is rebuilt on every tap of its checkbox, so these fields hold the most
     * recently built instance.
     */
    private PopupDateFilter popFilterDate;

    private PopupRegionFilter popFilterRegionFrom;

    private PopupRegionFilter popFilterRegionTo;

    private PopupStateFilter popFilterState;

    private OrderAdapter mAdapter;

    private UpdateManager updateMan;

    private PromptDialog promptDialog;

    /**
     * Region id last applied as the origin filter; compared with each new pick to skip a redundant
     * reload, and set to -1 when the filter is cleared.
     */
    private int fromId;

    private int toId;

    /**
     * Created only after the user accepts an update; progress callbacks ignore it while it is null
     * or hidden.
     */
    private ProgressDialog updateProgressDialog;

    private PopupPostGoods mPopupPostGoods;

    @InjectView(id = R.id.rightImage)
    private ImageView rightImage;

    /**
     * Unread message counter drawn over the view R.id.tv.
     */
    private BadgeView badgeView;

    /**
     * Time of the last back press that showed the exit toast, used for the two-second double-press
     * exit.
     */
    private long backTime = 0l;
    /**
     * Page opened in WebErpActivity by the erp menu entry.
     */
    private String url = "http://center.erp-portal.example/mobile/app/phone/mdt/yl/menu_bar.html?userid=9999&sysid=LDP-MDTXMCS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The status bar is styled before initView so the layout is first drawn with its final
        // colours.
        StatusColorUtils.setStatusBar(this, true, true);
        StatusColorUtils.setStatusTextColor(true, this);
        initView();
        // Creates popFilterState up front because the unGetting and unDelivery buttons call it
        // directly, even before the state filter checkbox has been tapped.
        filterState();
        startService();
        checkUpdate();
    }

    private void startService() {
        // Asks for coarse location with request code 3; the service is started on the next line
        // without waiting for the user's answer.
        requestPermission(new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                3
        );
        // Started with no extras here; onResult starts it again later with the in-transit order
        // id.
        getApplicationContext().startService(new Intent(this, LocationServices.class));
        LocationStatusManager.getInstance().resetToInit(getApplicationContext());
    }

    private void initView() {
        hideTitleBar();
        // Runs first so that the login check and the role-based visibility are applied before the
        // list adapter is built.
        refreshView();
        mPopupPostGoods = new PopupPostGoods(context);
        dataCache = DataCacheManager.getInstance();
        // The badge is anchored to an existing view so show() and hide() in onResult only change
        // its text and visibility.
        badgeView = new BadgeView(context, findById(R.id.tv));
        // The adapter receives the role read at this moment; refreshView later changes the menus
        // but does not rebuild the adapter.
        mAdapter = new OrderAdapter(this, perference.getCurrentRole());
        mAdapter.setVListView(mListView);
        mListView.setAdapter(mAdapter);
        // Initial load; onResume refreshes again each time the screen comes back to the
        // foreground.
        mAdapter.refresh();
        mListView.setEmptyText("您暂时没有运单");
        mListView.setOnItemClickListener(this);
        switchState.setOnClickListener(this);
        topUserPic.setOnClickListener(this);
    }

    private void checkUpdate() {
        updateMan = new UpdateManager(this, this);
        updateMan.checkUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page and session timing for analytics are opened here and closed in onPause, so the two
        // calls must stay paired.
        MobclickAgent.onPageStart("SplashScreen"); //统计页面
        MobclickAgent.onResume(this); //统计时长
        mAdapter.refresh();
        // The three GET replies arrive in onResult, which tells them apart by URL. If building one
        // request throws, the requests after it are skipped for this resume.
        try {
            getDatas("http://api.freight.example/messages/unread-counts", null, false);
            getDatas("http://api.freight.example/users/" + perference.getUserBean().id, null, false);
            getDatas("http://api.freight.example/onwayOrders/" + perference.getUserBean().id, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        if (url.equals("http://api.freight.example/users/" + perference.getUserBean().id)) {
            UserBean userBean = gson.fromJson(response.getData(), UserBean.class);
            tv_point.setText(userBean.getScore());
            // The parsed profile replaces the stored bean, so the stored session token is copied
            // onto it first; otherwise the saved token would be overwritten by whatever the reply
            // holds.
            userBean.token = perference.getUserBean().token;
            perference.setUserBean(userBean);
            perference.commit();
            // Redraws the name, avatar, balances and role menus from the bean that was just saved.
            refreshView();
        } else if (url.contains("http://api.freight.example/messages/unread-counts")) {
            JSONObject obj = new JSONObject(response.getData());
            // optInt returns 0 when the key is missing, which hides the badge; a count of 3 shows
            // "3" at the top right.
            int count = obj.optInt("count");
            if (count > 0) {
                badgeView.setText("" + count);
                badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                badgeView.show();
            } else {
                badgeView.hide();
            }

        } else if (url.contains("http://api.freight.example/onwayOrders")) {
            WayOrdersBean wayOrdersBean = gson.fromJson(response.getData(), WayOrdersBean.class);
            int wayOrderId = wayOrdersBean.getOnwayOrderId();


            // Passes the current in-transit order id to the running location service; startService
            // on an already running service delivers this new intent to it.
            Intent intent = new Intent(this, LocationServices.class);
            intent.putExtra("wayOrderId", wayOrderId);
            startService(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that come too close together are dropped before any case runs.
        if (isFastClick()) return;
        switch (v.getId()) {
            case R.id.home:
                slideScreen.hideMenuOnShow();
                break;
            case R.id.charge://充值
                // Menu entries guarded like this do nothing while the side menu is closed.
                if (slideScreen.isShowOn()) {
                    Tools.startActivity(context, ChargeActivity.class, R.string.recharge);
                }
                break;
            case R.id.switchState://闲置状态设置
                // params is a shared map from the base class, so it is cleared before this request
                // to drop values left by earlier calls.
                params.clear();
                // A checked switch sends state 0 and an unchecked one sends 1, the same mapping
                // switchDriver uses when it checks the box for isFree == 0.
                if (switchState.isChecked()) {
                    params.put("state", 0);
                    putDatas("http://api.freight.example/users/free", params, false);
                } else {
                    params.put("state", 1);
                    putDatas("http://api.freight.example/users/free", params, false);
                }
                break;
            case R.id.rightImage:
                VListActivity.start(context, R.string.my_msg);
                break;
            case R.id.filterFrom:
                // Each filter rebuilds its popup before showing it, then highlights its own label
                // while the popup is open.
                filterFrom();
                popFilterRegionFrom.showAsDropDown(v);
                filterFrom.setTextColor(ResourceUtils.getColor(R.color.text_yellow));
                break;
            case R.id.filterTo:
                filterTo();
                popFilterRegionTo.showAsDropDown(v);
                filterTo.setTextColor(ResourceUtils.getColor(R.color.text_yellow));
                break;
            case R.id.filterDate:
                filterDate();
                popFilterDate.showAsDropDown(v);
                filterDate.setTextColor(ResourceUtils.getColor(R.color.text_yellow));
                break;
            case R.id.filterState:
                filterState();
                popFilterState.showAsDropDown(v);
                filterState.setTextColor(ResourceUtils.getColor(R.color.text_yellow));
                break;
            case R.id.topUserPic:
            case R.id.setting:
                // The avatar and setting entries both toggle the side menu and move the bottom
                // selection back to the default tab.
                home.setChecked(true);
                slideScreen.changeMenuState();
                break;
            case R.id.unGetting:
                // 未提货
                popFilterState.onItemClick(null, null, 0, 0);//代提货
                break;
            case R.id.unDelivery:
                // 未交货
                popFilterState.onItemClick(null, null, 1, 0);//代交货
                break;
            case R.id.offerList:
                VListActivity.start(context, R.string.list_offer);
                home.setChecked(true);
                break;
            case R.id.schedule:
            case R.id.post://发布货源
                // The schedule and post entries open the same bottom popup.
                mPopupPostGoods.showAtBottom();
                home.setChecked(true);
                break;
            case R.id.list_goods: //货源列表
                if (slideScreen.isShowOn()) {
                    Tools.startActivity(context, GuestActivity.class);
                }
                break;
            case R.id.auditWaybill: //审核运单
                if (slideScreen.isShowOn()) {
                    Tools.startActivity(context, AuditWaybillActivity.class, R.string.auditWaybill);
                }
                break;
            case R.id.add_consignor://添加发货人
                if (slideScreen.isShowOn()) {
                    ConsignorActivity.start(context, null, true);
                }
                break;
            case R.id.list_consignor://查看发货人列表
                if (slideScreen.isShowOn()) {
                    SListActivity.start(context, R.string.list_consignor);
                }
                break;
            case R.id.add_driver://添加车队
                if (slideScreen.isShowOn()) {
                    AddDriverActivity.start(context, true);
                }
                break;
            case R.id.list_driver://车队列表
                if (slideScreen.isShowOn()) {
                    SListActivity.start(context, R.string.list_driver);
                }
                break;
            case R.id.list_offer://报价列表
                if (slideScreen.isShowOn()) {
                    VListActivity.start(context, R.string.list_offer);
                }
                break;
            case R.id.add_car://添加车辆
                if (slideScreen.isShowOn()) {
                    CarActivity.start(context, null);
                }
                break;
            case R.id.list_car://车辆列表
                if (slideScreen.isShowOn()) {
                    SListActivity.start(context, R.string.list_car);
                }
                break;
            case R.id.financialRecord://财务记录
                if (slideScreen.isShowOn()) {
                    VListActivity.start(context, R.string.financial_record);
                }
                break;
            case R.id.erp:
                if (slideScreen.isShowOn()) {
                    WebErpActivity.start(context, url);
                }
                break;
            case R.id.my_card:
                if (slideScreen.isShowOn()) {
                    Tools.startActivity(context, CardActivity.class, "名片详情");
                }
                break;
            case R.id.my_setting:
                if (slideScreen.isShowOn()) {
                    Tools.startActivity(context, UserSetting.class, R.string.my_setting);
                }
                break;
            case R.id.about://关于我们
                ProtocolActivity.start(this, 1);
                break;
            case R.id.feedback://意见反馈
                Tools.startActivity(this, FeedbackActivity.class, R.string.feedback);
                break;
            case R.id.update://检查更新
                Tools.startActivity(this, UpdateActivity.class, R.string.new_code);
                break;
            case R.id.login_out:
                // The logout dialog is rebuilt before each showing.
                exitDialog();
                promptDialog.show();
                break;
            default:
                break;
        }
    }


    /**
     * Builds the origin region popup. Picking a region adds the "from" parameter and reloads the
     * list, clearing removes it, and dismissing updates the checkbox and its label colour.
     */
    private void filterFrom() {
        popFilterRegionFrom = new PopupRegionFilter(context);
        popFilterRegionFrom.setCallback(new BasePopup.PopupCallback() {
            @Override
            public void onClearParams() {
                // -1 means no origin filter, so any later pick differs from it and triggers a
                // reload.
                fromId = -1;
                mAdapter.removeParam("from");
                mAdapter.refresh();
                filterFrom.setText("出发地");
                filterFrom.setTextColor(ResourceUtils.getColor(R.color.color7));
            }

            @Override
            public void onCallback(int id, String textToShow, String value) {
                // Re-picking the same region skips the reload but still refreshes the label; with
                // fromId 5, choosing 5 again sends no new request.
                if (fromId != id) {
                    fromId = id;
                    mAdapter.addParam("from", id);
                    mAdapter.refresh();
                }
                filterFrom.setText(textToShow);
                filterFrom.setTextColor(ResourceUtils.getColor(R.color.text_yellow));
            }
        });

        popFilterRegionFrom.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Closing the popup unchecks the box, and the label goes back to grey only if it
                // still shows the default text, so an active filter stays highlighted.
                filterFrom.setChecked(false);
                if (filterFrom.getText().equals("出发地")) {
                    filterFrom.setTextColor(ResourceUtils.getColor(R.color.color7));
                }
            }
        });
    }

    /**
     * Destination filter built the same way as filterFrom, tracking toId and the "to" parameter.
     */
    private void filterTo() {
        popFilterRegionTo = new PopupRegionFilter(context);
        popFilterRegionTo.setCallback(new BasePopup.PopupCallback() {
            @Override
            public void onClearParams() {
                toId = -1;
                mAdapter.removeParam("to");
                mAdapter.refresh();
                filterTo.setText("目的地");
                filterTo.setTextColor(ResourceUtils.getColor(R.color.color7));
            }

            @Override
            public void onCallback(int id, String textToShow, String value) {
                if (toId != id) {
                    toId = id;
                    mAdapter.addParam("to", id);
                    mAdapter.refresh();
                }
                filterTo.setText(textToShow);
                filterTo.setTextColor(ResourceUtils.getColor(R.color.text_yellow));
            }
        });

        popFilterRegionTo.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                filterTo.setChecked(false);
                if (filterTo.getText().equals("目的地")) {
                    filterTo.setTextColor(ResourceUtils.getColor(R.color.color7));
                }
            }
        });
    }

    /**
     * Date filter. It stores the popup's value string, not its id, as "goTime", and it reloads on
     * every pick without checking for a repeat.
     */
    private void filterDate() {
        popFilterDate = new PopupDateFilter(context);
        popFilterDate.setCallback(new BasePopup.PopupCallback() {
            @Override
            public void onClearParams() {
                mAdapter.removeParam("goTime");
                filterDate.setText("装货时间");
                mAdapter.refresh();
                filterDate.setTextColor(ResourceUtils.getColor(R.color.color7));
            }

            @Override
            public void onCallback(int id, String textToShow, String value) {
                mAdapter.addParam("goTime", value);
                mAdapter.refresh();
                filterDate.setText(textToShow);
                filterDate.setTextColor(ResourceUtils.getColor(R.color.text_yellow));
            }
        });
        popFilterDate.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                filterDate.setChecked(false);
                if (filterDate.getText().equals("装货时间")) {
                    filterDate.setTextColor(ResourceUtils.getColor(R.color.color7));
                }
            }
        });
    }

    /**
     * Status filter. The chosen id goes into the "status" parameter, and for the driver role it
     * also keeps the unGetting and unDelivery buttons in step.
     */
    private void filterState() {
        popFilterState = new PopupStateFilter(context);
        popFilterState.setCallback(new BasePopup.PopupCallback() {
            @Override
            public void onClearParams() {
                mAdapter.removeParam("status");
                filterState.setText("运单状态");
                mAdapter.refresh();
                filterState.setTextColor(ResourceUtils.getColor(R.color.color7));
            }

            @Override
            public void onCallback(int id, String textToShow, String value) {
                // Only the driver role syncs the radio buttons: id 2 checks unGetting, id 3 checks
                // unDelivery, and any other id checks home. For example, id 3 leaves unDelivery
                // selected.
                if (perference.getCurrentRole() == 1) {
                    if (id == 2)//2是状态报代提货
                        unGetting.setChecked(true);
                    else if (id == 3)
                        unDelivery.setChecked(true);
                    else home.setChecked(true);
                }
                mAdapter.addParam("status", id);
                mAdapter.refresh();
                filterState.setText(textToShow);
                filterState.setTextColor(ResourceUtils.getColor(R.color.text_yellow));
            }
        });
        popFilterState.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                filterState.setChecked(false);
                if (filterState.getText().equals("运单状态")) {
                    filterState.setTextColor(ResourceUtils.getColor(R.color.color7));
                }
            }
        });
    }

    /**
     * Builds a confirm dialog with two buttons and no title. Confirming logs out and leaves this
     * screen, and cancelling only closes the dialog.
     */
    private void exitDialog() {
        promptDialog = new PromptDialog(this);
        promptDialog.setRightBtnText("确定").setLeftBtnText("取消")
                .setTitleColor(Color.parseColor("#000000"))
                .setRightBtnTextColor(Color.parseColor("#5CACEE"))
                .setLeftBtnTextColor(Color.parseColor("#5CACEE"))
                .setPrompt("确定退出登录?", 1)
                .setTitleShow(false)
                .setRightBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The logout request is sent without waiting for its reply; local login
                        // state is cleared right after, and the guest screen replaces this one.
                        deleteDatas("http://api.freight.example/users/logout", null, false);
                        perference.logOut();
                        Tools.startActivity(context, GuestActivity.class);
                        finish();
                        if (promptDialog != null) {
                            promptDialog.dismiss();
                        }
                    }
                }).setLeftBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (promptDialog != null) {
                            promptDialog.dismiss();
                        }
                    }
                }).showCloseBtn(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open side menu. Otherwise two presses within 2000 ms finish the
        // activity: a press 1500 ms after the toast exits, while one 2500 ms later shows the toast
        // again and restarts the window.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slideScreen.isShowOn()) {
                slideScreen.hideMenu();
            } else if ((System.currentTimeMillis() - backTime) < 2000) {
                finish();
            } else {
                Tools.toast("再按一次，退出程序");
                backTime = System.currentTimeMillis();
            }
        } else {
            // Keys other than back keep the default handling and its return value.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        // Looks up the bean for the tapped row and sends it to the handler for the current role; a
        // role outside 1 to 3 does nothing.
        onRoleItemClick(mAdapter.getItem(position), position);
    }

    private void onRoleItemClick(OrderBean bean, int position) {
        switch (perference.getCurrentRole()) {
            case 1:
                onDriverItemClick(bean, position);
                break;
            case 2:
                onConsignorItemClick(bean, position);
                break;
            case 3:
                onLogisticCompanyItemClick(bean, position);
                break;
            default:
        }
    }

    /**
     * While the side menu is open, a tap on a row only closes the menu; otherwise the row's order
     * opens in the operation screen.
     */
    private void onConsignorItemClick(OrderBean bean, int position) {
        int status = bean.status;
        if (slideScreen.isShowOn()) {
            slideScreen.hideMenu();
        } else {
        	/*
        	运单列表-》详情-》操作
        	WaybillOperationActivity*/

            WaybillOperationActivity.start(context, mAdapter.getItem(position));
        }
    }

    /**
     * Driver handler with the same rule: close an open menu, or else open the order's operation
     * screen.
     */
    private void onDriverItemClick(OrderBean bean, int position) {
        int status = bean.status;
        if (slideScreen.isShowOn()) {
            slideScreen.hideMenu();
        } else {
            WaybillOperationActivity.start(context, mAdapter.getItem(position));
        }
    }

    /**
     * Logistics company handler, the same as the other two role handlers.
     */
    private void onLogisticCompanyItemClick(OrderBean bean, int position) {
        int status = bean.status;
        if (slideScreen.isShowOn()) {
            slideScreen.hideMenu();
        } else {
            WaybillOperationActivity.start(context, mAdapter.getItem(position));
        }
    }

    /**
     * Also called through the "ChangeUserState" event, so other screens can make this one reload
     * the user's name, avatar and role menus.
     */
    @OnEvent(name = "ChangeUserState", onBefore = true)
    public void refreshView() {
        // When the preferences report no login, the user is told the session ended, the login
        // screen opens and this activity finishes.
        if (!perference.isLogin()) {
            toast("被迫下线，请重新登录");
            Tools.startActivity(this, LoginActivity.class);
            finish();
        }
        // Avatar loading is wrapped so that a failure there does not stop the name and role menus
        // from updating.
        try {
            if (perference.getUserBean().getAvatar() != null) {
                loaderImage(perference.getUserBean().getAvatar().getThumb_b(), userPic, Tools.getOptionsWithNoLoading());
                loaderImage(perference.getUserBean().getAvatar().getThumb_b(), topUserPic,Tools.getOptionsWithNoLoading());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        userName.setText(perference.getUserBean().getName());
        // The role code picks one of three fixed layouts for the menu and the bottom bar.
        switch (perference.getCurrentRole()) {
            case 1:
                switchDriver();
                break;
            case 2:
                switchConsignor();
                break;
            case 3:
                switchLogisticCompany();
                break;
            default:
                break;
        }
    }

    /**
     * Consignor layout: shows the schedule and consignor sections, balances and financial records,
     * and hides the pending buttons, car entries, offers and the idle switch.
     */
    private void switchConsignor() {
    	findById(R.id.unGetting).setVisibility(View.GONE);
    	findById(R.id.unDelivery).setVisibility(View.GONE);
        findById(R.id.offerList).setVisibility(View.GONE);
        findById(R.id.schedule).setVisibility(View.VISIBLE);
        findById(R.id.consignor).setVisibility(View.VISIBLE);
        findById(R.id.logisticCompany).setVisibility(View.GONE);
        findById(R.id.add_car).setVisibility(View.GONE);
        findById(R.id.list_car).setVisibility(View.GONE);
        findById(R.id.list_offer).setVisibility(View.GONE);
        findById(R.id.switchState).setVisibility(View.GONE);
        findById(R.id.moneyLayout).setVisibility(View.VISIBLE);
        findById(R.id.financialRecord).setVisibility(View.VISIBLE);
        findById(R.id.erp).setVisibility(View.GONE);
        balance.setText(perference.getUserBean().balance + "元");
        freezeBalance.setText(perference.getUserBean().freezeBalance + "元");
    }

    /**
     * Driver layout: shows the pending buttons, car entries and idle switch, and hides the
     * balances, financial records and the company and consignor sections.
     */
    private void switchDriver() {
    	findById(R.id.unGetting).setVisibility(View.VISIBLE);
    	findById(R.id.unDelivery).setVisibility(View.VISIBLE);
        findById(R.id.schedule).setVisibility(View.GONE);
        findById(R.id.offerList).setVisibility(View.GONE);
        findById(R.id.consignor).setVisibility(View.GONE);
        findById(R.id.logisticCompany).setVisibility(View.GONE);
        findById(R.id.moneyLayout).setVisibility(View.GONE);
        findById(R.id.add_car).setVisibility(View.VISIBLE);
        findById(R.id.list_offer).setVisibility(View.GONE);
        findById(R.id.list_car).setVisibility(View.VISIBLE);
        findById(R.id.financialRecord).setVisibility(View.GONE);
        findById(R.id.erp).setVisibility(View.GONE);
        // The switch's checked state mirrors isFree == 0 from the stored profile, matching the
        // state values sent in onClick.
        switchState.setChecked(perference.getUserBean().isFree == 0);
        switchState.setVisibility(View.VISIBLE);
    }

    /**
     * Logistics company layout: shows the offer list, the company section and car entries, and
     * shows the balance block without its separator and frozen balance row.
     */
    private void switchLogisticCompany() {
    	findById(R.id.unGetting).setVisibility(View.GONE);
    	findById(R.id.unDelivery).setVisibility(View.GONE);
        findById(R.id.schedule).setVisibility(View.GONE);
        findById(R.id.offerList).setVisibility(View.VISIBLE);
        findById(R.id.consignor).setVisibility(View.GONE);
        findById(R.id.logisticCompany).setVisibility(View.VISIBLE);
        findById(R.id.switchState).setVisibility(View.GONE);
        findById(R.id.add_car).setVisibility(View.VISIBLE);
        findById(R.id.list_car).setVisibility(View.VISIBLE);
        View moneyLayout = findById(R.id.moneyLayout);
        // Only the frozen balance row and its separator are hidden; the balance itself stays
        // visible, and both text fields are still filled below.
        moneyLayout.findViewById(R.id.line).setVisibility(View.GONE);
        moneyLayout.findViewById(R.id.freezeBalanceLayout).setVisibility(View.GONE);
        moneyLayout.setVisibility(View.VISIBLE);
        findById(R.id.list_offer).setVisibility(View.VISIBLE);
        findById(R.id.financialRecord).setVisibility(View.GONE);
        findById(R.id.erp).setVisibility(View.GONE);
        balance.setText(perference.getUserBean().balance + "元");
        freezeBalance.setText(perference.getUserBean().freezeBalance + "元");
    }

    @Override
    public void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo) {
        if (hasUpdate) {
            tv_new.setText("有新版本");

            final PromptDialog dialog = new PromptDialog(this);
            dialog.showLeftBtn(true).showRightBtn(true).showMiddleBtn(false).showCloseBtn(false).setAutoDismiss(false)
                    .setTitle("版本更新").setLeftBtnText("忽略").setRightBtnText("立即更新")
                    .setPrompt(updateMan.getUpdateInfo());
            dialog.setCancelable(false);
            dialog.setLeftBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setRightBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress bar is set to 0 of 100 and shown before the download starts, so
                    // downloadProgressChanged always has a visible target.
                    updateProgressDialog = new ProgressDialog(MainActivity.this);
                    updateProgressDialog.setMessage(updateMan.getNewVersionName() + "版本更新中,请稍等...");
                    updateProgressDialog.setIndeterminate(false);
                    updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    updateProgressDialog.setMax(100);
                    updateProgressDialog.setProgress(0);
                    updateProgressDialog.show();
                    updateMan.downloadPackage();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            tv_new.setText("已是最新版本");
        }
    }

    @Override
    public void downloadProgressChanged(int progress) {
        // Progress reports that arrive while no update dialog is showing are ignored.
        if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
            updateProgressDialog.setProgress(progress);
        }
    }

    @Override
    public void downloadCanceled() {
    }

    @Override
    public void downloadCompleted(Boolean success, CharSequence errorMsg) {
        // On success the update manager takes over to install the package; on failure the user is
        // pointed to the app market and the progress dialog is closed.
        if (success) {
            updateMan.update();
        } else {
            toast("在线更新异常，请到应用市场下载更新！");
            updateProgressDialog.dismiss();
        }
    }
}
