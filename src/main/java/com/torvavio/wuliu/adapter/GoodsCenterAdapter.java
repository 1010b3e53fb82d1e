/*
 * Lists goods-center orders and lets a carrier submit a price quote for one of them from the row's
 * carriage button. The button first checks the user's review status and sends an incomplete or
 * rejected profile to the settings screen. Otherwise it opens an input dialog with six
 * quoting-method checkboxes and a price field. Confirming turns the first checked method into a
 * numeric priceMethod, packs it with the row's order id, the typed price and a remark, and posts
 * them through the hosting list activity.
 */
package com.torvavio.wuliu.adapter;

import android.view.View;
import android.widget.CompoundButton;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.dialog.InputDialog;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.ui.setting.UserSetting;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.ioc.Ioc;

public class GoodsCenterAdapter extends NetAdapter<OrderBean> {

    private UserPerference userPerference = Ioc.get(UserPerference.class);

    public GoodsCenterAdapter(final VListActivity context) {
        super(context, R.layout.item_goods_center, "http://api.freight.example/gCenters");

        // Unlike the calls below, this one passes the bean key first and the view id second.
        addField("goodsName", R.id.goodsName);
        addField(R.id.from, "getFromGoods");
        addField(R.id.to, "getToGoods");
        addField(R.id.goTime, "getGoTimeWithText");
        addField(R.id.weight, "getWeightWithText");

        // bean is the tapped row's order; it is captured for the input callback, which reads its
        // id when the quote is posted.
        setInViewClickListener(R.id.bt_carriage, new InViewClickListener<OrderBean>() {
            @Override
            public void onClick(View parentV, int position, final OrderBean bean) {
                // Only isCheck values 0 and -1 block quoting, and any other value goes on to the
                // dialog; the early return keeps the dialog from opening.
                if (userPerference.userBean.isCheck == 0 || userPerference.userBean.isCheck == -1) {
                    context.toast("个人资料未完善或未通过审核");
                    Tools.startActivity(context, UserSetting.class);
                    return;
                }
                final InputDialog inputDialog = new InputDialog(getContext());
                inputDialog.setHint("填写每吨价格(元)");
                inputDialog.showOfferCheck(true).setTitle("选择报价方式")
                        .setOfferTonCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                inputDialog.setOfferChecked(buttonView, isChecked);
                            }
                        })
                        .setOfferItCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                inputDialog.setOfferChecked(buttonView, isChecked);
                            }
                        })
                        .setOfferStCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                inputDialog.setOfferChecked(buttonView, isChecked);
                            }
                        })
                        .setOfferCon1CheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                inputDialog.setOfferChecked(buttonView, isChecked);
                            }
                        })
                        .setOfferCon2CheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                inputDialog.setOfferChecked(buttonView, isChecked);
                            }
                        })
                        .setOfferCon3CheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                inputDialog.setOfferChecked(buttonView, isChecked);
                            }
                        }).setOnInputCallBack(new InputDialog.OnInputCallBack() {
                    public boolean onCallback(String price) {
                        // The empty branch is the accepted case: with at least one method checked,
                        // execution falls through to building the request, and with none checked
                        // the user is told to pick one and nothing is posted.
                        if (inputDialog.getOfferTon().isChecked() || inputDialog.getOfferIt().isChecked()
                                || inputDialog.getOfferSt().isChecked() || inputDialog.getOfferCon1().isChecked()
                                || inputDialog.getOfferCon2().isChecked() || inputDialog.getOfferCon3().isChecked()) {
                        } else {
                            context.toast("请先选择报价方式");
                            return true;
                        }
                        Map<String, Object> params = new HashMap<>();
                        // The chain stops at the first checked box in the order ton, it, st, con1,
                        // con2, con3, which map to 1 through 6; for example, if both the it and
                        // con2 boxes are checked, priceMethod is 2.
                        if (inputDialog.getOfferTon().isChecked()) {
                            params.put("priceMethod", 1);
                        } else if (inputDialog.getOfferIt().isChecked()) {
                            params.put("priceMethod", 2);
                        } else if (inputDialog.getOfferSt().isChecked()) {
                            params.put("priceMethod", 3);
                        } else if (inputDialog.getOfferCon1().isChecked()) {
                            params.put("priceMethod", 4);
                        } else if (inputDialog.getOfferCon2().isChecked()) {
                            params.put("priceMethod", 5);
                        } else if (inputDialog.getOfferCon3().isChecked()) {
                            params.put("priceMethod", 6);
                        }
                        params.put("orderId", bean.id);
                        // The price is sent as the raw field text, not parsed or checked, so an
                        // empty field is posted as an empty string.
                        params.put("price", inputDialog.getEdtInput().getText().toString());
                        params.put("remark", inputDialog.getReMark());
                        context.postDatas("http://api.freight.example/quotes", params);
                        // The rejected path and the posted path both return true.
                        return true;
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                inputDialog.show();
            }
        });
    }
}
