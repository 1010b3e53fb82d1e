/*
 * Lists the user's earlier orders with their from and to addresses and a summary line, and acts as
 * a picker: tapping a row hands that order back to the screen that started the host activity.
 */
package com.torvavio.wuliu.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.OrderBean;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.adapter.ValueMap;
import net.duohuo.dhroid.adapter.ViewHolder;

public class HistoryGoodsAdapter extends NetAdapter<OrderBean> {

    public HistoryGoodsAdapter(Activity context) {
        super(context, R.layout.item_history_goods, "http://api.freight.example/orders");

        addField("toLocation.fullAddress", R.id.tv_to);
        addField("fromLocation.fullAddress", R.id.tv_from);

        addField(new ValueMap("id", R.id.tv_info) {
            @Override
            public Object fix(ViewHolder holder, View view, int pos, Object value) {
                TextView tv_info = (TextView) holder.getView(R.id.tv_info);
                // The summary joins name and weight with a space, then appends the price unit text
                // and the consignee's name with no separator; a missing consignee adds an empty
                // string.
                tv_info.setText(getItem(pos).goodsName + " "+ getItem(pos).weight + getItem(pos).getPrice().getUnitText()
                        + (getItem(pos).consignee==null ? "" : getItem(pos).consignee.name));
                return "**AlreadDealTheValue**";
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The order goes back under the key history with RESULT_OK, and finish closes the
                // picker so the caller's result handler receives it.
                data.putExtra("history", getItem(position));
                getContext().setResult(Activity.RESULT_OK, data);
                getContext().finish();
            }
        });
    }
}
