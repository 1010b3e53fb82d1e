/*
 * Lists the user's drivers with name, mobile, avatar thumbnail and a busy or free label. The edit
 * control is hidden, so rows offer only delete, which goes through the hosting list screen by
 * driver id.
 */
package com.torvavio.wuliu.adapter;

import android.view.View;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.DriversBean;
import com.torvavio.wuliu.ui.common.SListActivity;

import net.duohuo.dhroid.adapter.SNetAdapter;
import net.duohuo.dhroid.adapter.ValueMap;
import net.duohuo.dhroid.adapter.ViewHolder;

public class DriverAdapter extends SNetAdapter<DriversBean> {

    public DriverAdapter(final SListActivity context) {
        super(context, R.layout.item_driver_list, "http://api.example/drivers");
        // Only delete_action gets a listener below, and the edit control is hidden to match.
        hideControlId(R.id.change_action);
        addField("name", R.id.userName);
        addField("mobile", R.id.userPhone);
        addField("avatar.thumb_b", R.id.userPic);
        addField(new ValueMap("isFree", R.id.isFree) {
            @Override
            public Object fix(ViewHolder viewHolder, View itemV, int position, Object value) {
                TextView state = (TextView) itemV;
                // isFree 0 shows busy, and any other value shows free.
                if (getItem(position).isFree == 0) {
                    state.setText("忙碌");
                } else {
                    state.setText("空闲");
                }
                return "**AlreadDealTheValue**";
            }
        });
        setInViewClickListener(R.id.delete_action, new InViewClickListener<DriversBean>() {
            @Override
            public void onClick(View v, int position, DriversBean bean) {
                // The delete URL is the endpoint plus the driver id.
                context.deleteDatas("http://api.example/drivers/" + bean.id);
            }

        });


    }

}
