/*
 * Shows ProtocolWayBean lines that NetAdapter loads from PROTOCOL_WAY_URL in item_pro_way rows.
 * Each row shows the name, the from and to addresses, the minimum value and the price text.
 * Selecting a row hands that line to ProtocolWayToPostGoodsActivity and finishes the current
 * activity, so the picker does not remain behind it.
 */
package com.torvavio.wuliu.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.waybean.ProtocolWayBean;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.postgoods.ProtocolWayToPostGoodsActivity;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.adapter.ValueMap;
import net.duohuo.dhroid.adapter.ViewHolder;

/**
 * @ClassName: PopupProtocolWayAdapter
 */

public class PopupProtocolWayAdapter extends NetAdapter<ProtocolWayBean> {

    final static String PROTOCOL_WAY_URL = "http://api.freight.example/attachLines";
    public PopupProtocolWayAdapter(final Activity context) {
        super(context, R.layout.item_pro_way, PROTOCOL_WAY_URL);

        addField("name", R.id.tv_way);
        addField("fromLocation.fullAddress", R.id.tv_fromloc);
        addField("toLocation.fullAddress", R.id.tv_toloc);
        addField("minValue", R.id.tv_minvalue);
        // The price text is written into the view here rather than taken from the mapped value,
        // and the view is reset first on every bind. A marker string is returned once the view has
        // been handled.
        addField(new ValueMap("price.priceText", R.id.tv_pricetext) {
            @Override
            public Object fix(ViewHolder holder, View itemV, int position, Object value) {

                // Cleared first, so a reused row shows no price of the line it showed before; a
                // null price is only logged.
                ((TextView) itemV).setText("");
                // Text is written only when price passes Tools.isNotEmpty and priceText has
                // entries.
                if(Tools.isNotEmpty(getItem(position).price)){
                    // An empty priceText list leaves the text empty as well.
                    if(getItem(position).price.priceText.size() != 0){
                        // Every pass writes the string form of the whole priceText list, so the
                        // text is the same whatever the list's length.
                        for (String s: getItem(position).price.priceText
                                ) {
                            TextView tv_pricetext = (TextView) holder.getView(R.id.tv_pricetext);
                            tv_pricetext.setText(getItem(position).price.priceText+"");
                        }
                    }
                }else {
                    Tools.log("price is null ");
                }
                return "**AlreadDealTheValue**";
            }
        });

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tapped ProtocolWayBean is passed as is to the started activity.
                ProtocolWayToPostGoodsActivity.start(getContext(),getItem(position));
                getContext().finish();
            }
        });
    }
}
