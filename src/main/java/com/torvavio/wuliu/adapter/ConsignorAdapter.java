/*
 * Lists consignee contacts from the consignees endpoint, showing name, mobile and company. Row
 * buttons open the consignee editor or delete through the hosting list screen. Tapping the row
 * itself returns that contact to the calling activity under the consignor extra and closes this
 * screen.
 */
package com.torvavio.wuliu.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.UserInfoBean;
import com.torvavio.wuliu.ui.common.ConsignorActivity;
import com.torvavio.wuliu.ui.common.SListActivity;

import net.duohuo.dhroid.adapter.SNetAdapter;

public class ConsignorAdapter extends SNetAdapter<UserInfoBean> {

    public ConsignorAdapter(final SListActivity context) {
        super(context, R.layout.item_consignor_list, "http://api.example/consignees");
        addField("name", R.id.userName);
        addField("mobile", R.id.userPhone);
        addField("company", R.id.userCompany);
        setInViewClickListener(R.id.change_action, new InViewClickListener<UserInfoBean>() {
            @Override
            public void onClick(View v, int position, UserInfoBean bean) {
                ConsignorActivity.start(context, getItem(position));
                context.reset();
            }
        });
        setInViewClickListener(R.id.delete_action, new InViewClickListener<UserInfoBean>() {
            @Override
            public void onClick(View v, int position, UserInfoBean bean) {
                // The delete URL is the endpoint plus the record id, so id 7 targets the path
                // ending in consignees/7.
                context.deleteDatas("http://api.example/consignees/" + bean.id);
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent data = new Intent();
                data.putExtra("consignor", getItem(position));
                // putExtra accepts the bean, so UserInfoBean is Serializable or Parcelable. The
                // result reaches the caller only if this screen was started for a result.
                getContext().setResult(Activity.RESULT_OK, data);
                getContext().finish();
            }

        });
    }

}
