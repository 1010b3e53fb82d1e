/*
 * Lists drivers with name, mobile and a busy or free label. Tapping a driver returns them to the
 * calling activity under the driver extra and closes this screen.
 */
package com.torvavio.wuliu.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.DriversBean;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.adapter.ValueMap;
import net.duohuo.dhroid.adapter.ViewHolder;

public class DistributeDriverAdapter extends NetAdapter<DriversBean> {

    public DistributeDriverAdapter(Activity context) {
        super(context, R.layout.item_distribute_driver, "http://api.example/drivers");
        addField("name", R.id.userName);
        addField("mobile", R.id.userPhone);
        addField(new ValueMap("isFree", R.id.isFree) {
            @Override
            public Object fix(ViewHolder viewHolder, View itemV, int position, Object value) {
                TextView state = (TextView) itemV;
                // isFree 0 shows busy, and every other value, not only 1, shows free.
                if (getItem(position).isFree == 0) {
                    state.setText("忙碌");
                } else {
                    state.setText("空闲");
                }
                return "**AlreadDealTheValue**";
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The returned driver reaches the caller only if this screen was started for a
                // result.
                Intent data = new Intent();
                data.putExtra("driver", getItem(position));
                getContext().setResult(Activity.RESULT_OK, data);
                getContext().finish();
            }

        });
    }

}
