/*
 * Binds orders to rows that show the order number, goods name, origin, destination and departure
 * time beside a check box. The checked state is kept by row position in one static map. Every
 * instance shares that map, and code outside reads it through getIsSelected. getView only reads
 * the map, so whoever toggles a box must also write the new value into it. Building a new adapter
 * clears the map and marks each position unchecked.
 */
package com.torvavio.wuliu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.OrderBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 待审核运单列表，每行一个勾选框；勾选状态按位置记在静态的 isSelected 中。
 */
public class AuditWaybillAdapter extends BaseAdapter {

    /**
     * getView reads a value here for every row it binds, so the constructor fills one entry for
     * each position from 0 to size minus one.
     */
    private static HashMap<Integer, Boolean> isSelected = new HashMap<>();
    private ArrayList<OrderBean> data;
    private Context context;

    public AuditWaybillAdapter(ArrayList<OrderBean> data, Context context) {
        this.data = data;
        this.context = context;
        // 新建时全部置为未选中
        isSelected.clear();
        // Three orders give keys 0, 1 and 2, all false; entries left by an earlier adapter were
        // removed by the clear just above.
        for (int i = 0; i < data.size(); i++) {
            isSelected.put(i, false);
        }
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public OrderBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and their views are cached in a holder stored as the tag; a
        // recycled row reuses that holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_audit_waybill, parent, false);
            holder = new ViewHolder();
            holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
            holder.orderNumber = (TextView) convertView.findViewById(R.id.orderNumber);
            holder.goodsName = (TextView) convertView.findViewById(R.id.goodsName);
            holder.from = (TextView) convertView.findViewById(R.id.from);
            holder.to = (TextView) convertView.findViewById(R.id.to);
            holder.goTime = (TextView) convertView.findViewById(R.id.goTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        OrderBean bean = getItem(position);
        holder.orderNumber.setText("运单号:" + bean.orderNumber);
        holder.goodsName.setText("品名:" + bean.goodsName);
        holder.from.setText(bean.getFromGoods());
        holder.to.setText(bean.getToGoods());
        holder.goTime.setText(bean.getGoTimeWithText());
        // The state comes from the map rather than from the recycled view, so a reused row does
        // not keep the previous row's tick.
        holder.cb.setChecked(isSelected.get(position));
        return convertView;
    }

    /**
     * cb is public, unlike the text fields, so code outside the adapter can reach a row's check
     * box through its tag.
     */
    public static class ViewHolder {
        public CheckBox cb;
        TextView orderNumber, goodsName, from, to, goTime;
    }
}
