/*
 * Lists available cars from the cars endpoint and shows load, type, volume and length in each row.
 * A tap on any row first checks login state. A logged-in user gets a confirm dialog whose right
 * button dials the service hotline. Anyone else is sent to the role-choosing registration screen.
 * Dialing checks the call permission first and, if it is missing, only requests it, so no call is
 * placed on that tap.
 */
package com.torvavio.wuliu.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.CarBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.dialog.PromptDialog;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.setting.RegisterChooseRoleActivity;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.ioc.Ioc;

public class CarsSourceAdapter extends NetAdapter<CarBean> {

    /**
     * This request code is passed with the permission request, so the activity's permission-result
     * callback receives the value 5.
     */
    private static final int CALL_PHONE_CODE = 5;
    /**
     * This is the number the confirm button dials. It is static and not final, so other code can
     * replace it before a tap.
     */
    public static String MengDianTongHotLine = "000-00000000";
    private UserPerference userPerference;

    public CarsSourceAdapter(Activity context) {
        super(context, R.layout.item_cars_source, "http://api.example/cars");
        userPerference = Ioc.get(UserPerference.class);
        this.addField(R.id.load,"getLoad");
        this.addField("type.value",R.id.type);
        this.addField(R.id.volume,"getVolume");
        this.addField(R.id.length,"getLength");

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The login flag is read again on every tap, from the preference object fetched
                // once in the constructor.
                if (userPerference.isLogin()) {
                    final PromptDialog dialog = new PromptDialog(getContext());
                    dialog.setRightBtnText("拨通").setLeftBtnText("取消")
                            .setTitleColor(Color.parseColor("#000000"))
                            .setRightBtnTextColor(Color.parseColor("#5CACEE"))
                            .setLeftBtnTextColor(Color.parseColor("#5CACEE"))
                            .setTitle("拨通萌点通客服")
                            .setPrompt("000-00000000")
                            .showPromptText(true)
                            .setRightBtnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // When CALL_PHONE is not granted, only the request is made and
                                    // the dialog still closes. After granting, the user must tap
                                    // the row and confirm again to place the call.
                                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(getContext(), new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_CODE);
                                    } else {
                                        Tools.callPhone(getContext(), MengDianTongHotLine);
                                    }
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
                            })
                            .showCloseBtn(false);
                    dialog.show();
                } else {
                    // Users who are not logged in never see the dialog and go straight to
                    // registration.
                    Tools.startActivity(getContext(), RegisterChooseRoleActivity.class);
                }
            }
        });

    }

}
