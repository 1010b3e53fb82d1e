/*
 * Message rows are bound from the messages endpoint through three mappings. The time mapping
 * splits createTime into a date header and a time of day. The title mapping also colours the time,
 * title and content by read state. A tap marks an unread message as read on the server and then
 * opens the screen named by the message's extras through startPage.
 */
package com.torvavio.wuliu.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.MsgBean;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.ui.postgoods.PostGoodsActivity;
import com.torvavio.wuliu.ui.waybill.WaybillOperationActivity;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.adapter.ValueMap;
import net.duohuo.dhroid.adapter.ViewHolder;

/**
 * Lists messages, showing a date header only when a message's day differs from the row above,
 * and fading read messages.
 */
public class MyMsgAdapter extends NetAdapter<MsgBean> {

    public MyMsgAdapter(final VListActivity context) {
        super(context, R.layout.item_my_msg, "http://api.freight.example/messages");

        addField("content", R.id.content);

        addField(new ValueMap("createTime", R.id.hour) {
            @Override
            public Object fix(ViewHolder holder, View view, int pos, Object value) {
                TextView hour = (TextView) view;
                // createTime must be at least 11 characters, shaped like yyyy-MM-dd HH:mm: the
                // text from index 11 is the time and the first 10 characters are the date, and a
                // shorter string throws StringIndexOutOfBoundsException.
                hour.setText(getItem(pos).createTime.substring(11));

                TextView time = (TextView) holder.getView(R.id.date);
                String date = getItem(pos).createTime.substring(0, 10);

                // The first row always shows its date; a later row shows it when its day differs
                // from the row above, whatever order the rows are bound in.
                if (pos == 0) {
                    getItem(pos).isShowTime = true;
                } else {
                    // The choice is left to Tools.isShowTime, given this row's and the previous
                    // row's createTime and a 1, and the result is cached on the bean.
                    boolean isShow = Tools.isShowTime(getItem(pos).createTime, getItem(pos - 1).createTime, 1);
                    getItem(pos).isShowTime = isShow;
                }
                if (getItem(pos).isShowTime) {
                    time.setText(date);
                    time.setVisibility(View.VISIBLE);
                } else {
                    time.setVisibility(View.GONE);
                }
                return "**AlreadDealTheValue**";
            }
        });

        addField(new ValueMap("title", R.id.title) {
            @Override
            public Object fix(ViewHolder holder, View view, int pos, Object value) {
                TextView title = (TextView) view;
                TextView hour = (TextView) holder.getView(R.id.hour);
                TextView content = (TextView) holder.getView(R.id.content);
                title.setText((CharSequence) value);
                // Unread rows (isRead 0) are black and all others grey; both branches set all
                // three colours so a reused row never keeps the previous row's colours.
                if (getItem(pos).isRead == 0) {
                    hour.setTextColor(Color.parseColor("#000000"));
                    title.setTextColor(Color.parseColor("#000000"));
                    content.setTextColor(Color.parseColor("#000000"));
                } else {
                    hour.setTextColor(Color.parseColor("#C2C2C2"));
                    title.setTextColor(Color.parseColor("#C2C2C2"));
                    content.setTextColor(Color.parseColor("#C2C2C2"));
                }
                return "**AlreadDealTheValue**";
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the server is told; the local isRead stays 0, so the row keeps its unread
                // colours until the list is fetched again.
                if (getItem(position).isRead == 0) {
                    ((VListActivity) getContext()).getDatas("http://api.freight.example/messages/" + getItem(position).id + "/read", false);
                }
                startPage(getContext(), getItem(position).extras);
            }
        });
    }

    /**
     * Null extras do nothing; otherwise page must be non-null and is matched exactly. order and
     * orderReceipt open the same waybill screen with the id, the title and the myMsg flag.
     * inputOrder opens the post-goods screen without the id, and quoteList opens a list screen
     * keyed by the offer title resource. Any other page opens nothing.
     */
    public void startPage(Context context, MsgBean.Extras extras) {
        if (extras != null) {
            Bundle bundle = new Bundle();
            int id = extras.id;
            String page = extras.page;
            if (page.equals("order")) {
                Intent intent = new Intent(context, WaybillOperationActivity.class);
                bundle.putInt("id", id);
                bundle.putString("title", "运单操作");
                bundle.putBoolean("myMsg", true);
                intent.putExtras(bundle);
                context.startActivity(intent);
            } else if (page.equals("inputOrder")) {
                Intent intent = new Intent(context, PostGoodsActivity.class);
                intent.putExtra("title", "录入运单");
                context.startActivity(intent);
            } else if (page.equals("quoteList")) {
                Intent intent = new Intent(context, VListActivity.class);
                bundle.putInt("titleId", R.string.list_offer);
                intent.putExtras(bundle);
                context.startActivity(intent);
            } else if (page.equals("orderReceipt")) {
                Intent intent = new Intent(context, WaybillOperationActivity.class);
                bundle.putInt("id", id);
                bundle.putString("title", "运单操作");
                bundle.putBoolean("myMsg", true);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }
    }
}
