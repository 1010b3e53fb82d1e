/*
 * Binds goods-source orders from the goods list endpoint into rows showing name, route, departure
 * time and weight, and turns each row into a way to reach the hotline. A tap from a logged-in user
 * opens a two-button prompt whose right button dials the number in MengDianTongHotLine, first
 * asking for the phone permission if it is missing. A tap while logged out opens the role-choice
 * registration screen instead.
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
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.dialog.PromptDialog;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.setting.RegisterChooseRoleActivity;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.ioc.Ioc;

public class GoodsAdapter extends NetAdapter<OrderBean> {

    // 客服热线电话
    public static String MengDianTongHotLine = "020-00000000";
    /**
     * Request code sent with the CALL_PHONE permission request; the hosting activity receives the
     * grant result under this code.
     */
    private static final int CALL_PHONE_CODE = 5;

    /**
     * Login state is read from this injected preference object on every tap, not once at
     * construction.
     */
    private UserPerference userPerference = Ioc.get(UserPerference.class);

    public GoodsAdapter(Activity context) {
        super(context, R.layout.item_goods_source, "http://api.freight.example/goods");

        addField(R.id.goodsName, "getGdName");
        addField(R.id.fromTo, "getFromAndTo");
        addField(R.id.goTime, "getGoTimeWithText");
        addField(R.id.weight, "getWeightWithText");

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (userPerference.isLogin()) {
                    final PromptDialog dialog = new PromptDialog(getContext());
                    // The prompt text is a literal separate from MengDianTongHotLine, which is the
                    // number actually dialed, so changing the number means changing both.
                    dialog.setRightBtnText("拨通").setLeftBtnText("取消")
                            .setTitleColor(Color.parseColor("#000000"))
                            .setRightBtnTextColor(Color.parseColor("#5CACEE"))
                            .setLeftBtnTextColor(Color.parseColor("#5CACEE"))
                            .setTitle("拨通易运客服").setPrompt("020-00000000")
                            .showPromptText(true)
                            .setRightBtnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Without the permission this only requests it and then
                                    // dismisses the dialog; nothing here dials after the user
                                    // grants it, so the user must tap again.
                                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(getContext(), new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_CODE);
                                    } else {
                                        Tools.callPhone(getContext(), MengDianTongHotLine);
                                    }
                                    if (dialog != null)
                                        dialog.dismiss();
                                }
                            })
                            .setLeftBtnListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (dialog != null)
                                        dialog.dismiss();
                                }
                            })
                            .showCloseBtn(false);
                    dialog.show();
                } else {
                    Tools.startActivity(getContext(), RegisterChooseRoleActivity.class);
                }
            }
        });
    }
}
