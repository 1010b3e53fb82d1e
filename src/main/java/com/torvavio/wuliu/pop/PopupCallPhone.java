/*
 * Popup that lists the phone contacts of one order and dials the one tapped. The constructor reads
 * the current role from UserPerference, reveals the contact rows that role may call when the order
 * has them, and always labels the hotline. onClick checks the CALL_PHONE permission; if it is
 * missing, it requests it, otherwise it calls Tools.callPhone with the matching number, and in
 * both cases it then dismisses the popup. setPath and onResult only forward to the PhotoUtil this
 * popup creates.
 */
package com.torvavio.wuliu.pop;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.tools.PhotoUtil;
import com.torvavio.wuliu.tools.Tools;

import net.duohuo.dhroid.ioc.Ioc;

/**
 * 拨打订单相关联系人电话的弹出层
 */
public class PopupCallPhone extends BasePopup implements View.OnClickListener {
    /**
     * The request code goes to ActivityCompat.requestPermissions, so the grant result is delivered
     * to the activity. Nothing here places the call after the grant; the popup is already
     * dismissed.
     */
    private static final int CALL_PHONE_CODE = 5;
    /**
     * Public and static, and read both when the label is built and when dialling, so changing it
     * affects popups created later as well as taps made later.
     */
    public static String MengDianTongHotLine = "000-00000000";
    private OrderBean orderBean;
    private PhotoUtil photoUtil;
    private UserPerference userPerference;

    public PopupCallPhone(Activity context, OrderBean orderBean) {
        super(context);
        setContentView(R.layout.popup_call_phone);
        this.orderBean = orderBean;
        photoUtil = new PhotoUtil(context);
        userPerference = Ioc.get(UserPerference.class);

        // 根据当前角色显示可拨打的联系人
        switch (userPerference.getCurrentRole()) {
            case 1:
                if (Tools.isNotEmpty(orderBean.company))
                    showView(R.id.logistic, R.id.logisticPhone, "物流公司", orderBean.company.mobile);
                if (Tools.isNotEmpty(orderBean.pickupContact))
                    showView(R.id.consignorContact, R.id.consignorContactPhone, "提货联系人", orderBean.pickupContact.mobile);
                if (Tools.isNotEmpty(orderBean.consignee))
                    showView(R.id.consignor, R.id.consignorPhone, "收货人", orderBean.consignee.mobile);
                break;
            case 2:
                if (Tools.isNotEmpty(orderBean.pickupContact))
                    showView(R.id.consignorContact, R.id.consignorContactPhone, "提货联系人", orderBean.pickupContact.mobile);
                if (Tools.isNotEmpty(orderBean.consignee))
                    showView(R.id.consignor, R.id.consignorPhone, "收货人", orderBean.consignee.mobile);
                break;
            case 3:
                if (Tools.isNotEmpty(orderBean.driver))
                    showView(R.id.driver, R.id.driverPhone, "司机", orderBean.driver.mobile);
                if (Tools.isNotEmpty(orderBean.pickupContact))
                    showView(R.id.consignorContact, R.id.consignorContactPhone, "提货联系人", orderBean.pickupContact.mobile);
                if (Tools.isNotEmpty(orderBean.consignee))
                    showView(R.id.consignor, R.id.consignorPhone, "收货人", orderBean.consignee.mobile);
                break;
        }
        // A rowId of 0 skips the visibility change, so the hotline row relies on whatever
        // visibility its layout gives it.
        showView(0, R.id.mendDT, "客服热线", MengDianTongHotLine);
        findById(R.id.cancel).setOnClickListener(this);

    }

    /**
     * Sets the label as type plus the phone in parentheses, for example "客服热线(000-00000000)". The
     * label is made clickable even if its row stays hidden.
     */
    public void showView(int rowId, int phoneId, String type, String phone) {
        if (rowId != 0) {
            findById(rowId).setVisibility(View.VISIBLE);
        }
        TextView view = (TextView) findById(phoneId);
        view.setOnClickListener(this);
        view.setText(type + "(" + phone + ")");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.consignorPhone:
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_CODE);
                } else {//有权限直接调用系统的打电话方法
                    // The number is read from orderBean at tap time, not the one captured in the
                    // label when the popup was built.
                    Tools.callPhone(context, orderBean.consignee.mobile);
                }
                break;
            case R.id.driverPhone:
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_CODE);
                } else {//有权限直接调用系统的打电话方法
                    Tools.callPhone(context, orderBean.driver.mobile);
                }
                break;
            case R.id.consignorContactPhone:
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_CODE);
                } else {//有权限直接调用系统的打电话方法
                    Tools.callPhone(context, orderBean.pickupContact.mobile);
                }
                break;
            case R.id.logisticPhone:
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_CODE);
                } else {//有权限直接调用系统的打电话方法
                    Tools.callPhone(context, orderBean.company.mobile);
                }
                break;
            case R.id.mendDT:
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_CODE);
                } else {//有权限直接调用系统的打电话方法
                    Tools.callPhone(context, MengDianTongHotLine);
                }
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
        // Every tap handled here ends in dismiss, including just after a permission request. For
        // cancel, dismiss runs twice.
        dismiss();
    }


    public void setPath(String path) {
        photoUtil.setPath(path);
    }

    /**
     * An overload with its own signature, separate from the INetResult onResult(String, Response)
     * inherited from BasePopup; it passes the activity result straight to PhotoUtil.
     */
    public void onResult(int requestCode, int resultCode, Intent data, PhotoUtil.OnPhotoResult callback) {
        photoUtil.onResult(requestCode, resultCode, data, callback);
    }

}
