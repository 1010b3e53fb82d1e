/*
 * Lists storage members, one text row per member showing only the member's name. Rows are inflated
 * when none is recycled, and the list must not be null.
 */
package com.torvavio.wuliu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.StoreCodeBean;

import java.util.ArrayList;

/**
 * 仓储会员列表，每行显示会员名称。
 */
public class StoreCodeAdapter extends BaseAdapter {

    private ArrayList<StoreCodeBean> data;
    private Context context;

    public StoreCodeAdapter(ArrayList<StoreCodeBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Unlike the card adapters, there is no null check here, so the list passed in must exist.
        return data.size();
    }

    @Override
    public StoreCodeBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_store_code, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).memberName);
        return convertView;
    }
}
