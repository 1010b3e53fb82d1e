/*
 * Lists the deals on a business card, one row per order with the order number, the goods name, the
 * route and the time. Rows are reused when the list passes one back. A null list counts as empty.
 */
package com.torvavio.wuliu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.CardBean;

import java.util.ArrayList;

/**
 * 名片-成交记录列表：运单号、品名、起止地、时间。
 */
public class CardOrderAdapter extends BaseAdapter {

    private ArrayList<CardBean.OrderListBean> data;
    private Context context;

    public CardOrderAdapter(ArrayList<CardBean.OrderListBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A reply without the list shows none.
        return data == null ? 0 : data.size();
    }

    @Override
    public CardBean.OrderListBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused without a holder, so each bind looks up its four text views by
        // id.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_card_order, parent, false);
        }
        CardBean.OrderListBean bean = getItem(position);
        ((TextView) convertView.findViewById(R.id.orderNumber)).setText("运单号:" + bean.orderNumber);
        ((TextView) convertView.findViewById(R.id.goodsName)).setText("品名:" + bean.goodsName);
        ((TextView) convertView.findViewById(R.id.fromTo)).setText(bean.fromAddress + " → " + bean.toAddress);
        ((TextView) convertView.findViewById(R.id.createTime)).setText(bean.createTime);
        return convertView;
    }
}
