/*
 * Lists finance messages, each with content, a title and a clock time. A date header is placed
 * above a row whenever its timestamp is far enough from the last header shown. Unread rows are
 * drawn in black and read rows in grey. Tapping an unread row asks the hosting list screen to call
 * that item's read endpoint. Header state lives in lastDate and in each item's isShowTime flag, so
 * the headers depend on the order in which rows are bound.
 */
package com.torvavio.wuliu.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.MsgBean;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.common.VListActivity;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.adapter.ValueMap;
import net.duohuo.dhroid.adapter.ViewHolder;

public class FinancialRecordAdapter extends NetAdapter<MsgBean> {

    /**
     * Holds the timestamp of the last row that got a date header. It changes only while rows are
     * being bound.
     */
    private String lastDate;

    public FinancialRecordAdapter(Activity context) {
        super(context, R.layout.item_financial_record, "http://api.example/finances");
        addField("content", R.id.content);
        addField(new ValueMap("createTime", R.id.hour) {
            @Override
            public Object fix(ViewHolder viewHolder, View itemV, int position, Object value) {
                TextView hour = (TextView) itemV;
                // The timestamp is read as a ten-character date, one separator and then the time.
                // substring(11) keeps the time and substring(0, 10) keeps the date, so a shorter
                // createTime throws.
                hour.setText(getItem(position).createTime.substring(11));
                TextView time = (TextView) viewHolder.getView(R.id.date);
                String date = getItem(position).createTime.substring(0, 10);
                // Row 0 always gets a header and restarts the comparison. Each later row is
                // compared against lastDate through Tools.isShowTime with argument 1.
                if (position == 0) {
                    getItem(position).isShowTime = true;
                    lastDate = getItem(position).createTime;
                } else {
                    boolean isShow = Tools.isShowTime(getItem(position).createTime,
                            lastDate, 1);
                    // isShowTime is only ever set to true and never cleared, so a row that once
                    // got a header keeps it on every later rebind.
                    if (isShow) {
                        getItem(position).isShowTime = true;
                        lastDate = getItem(position).createTime;
                    }
                }
                if (getItem(position).isShowTime) {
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
            public Object fix(ViewHolder viewHolder, View itemV, int position, Object value) {
                TextView title = (TextView) itemV;
                TextView hour = (TextView) viewHolder.getView(R.id.hour);
                TextView content = (TextView) viewHolder.getView(R.id.content);
                title.setText((CharSequence) value);

                // isRead 0 means unread and draws all three texts in black. Any other value draws
                // them in grey.
                if (getItem(position).isRead == 0) {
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

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row that is already read does nothing.
                if (getItem(position).isRead == 0) {
                    ((VListActivity) getContext()).getDatas("http://api.example/finances/" + getItem(position).id + "/read");
                }
            }
        });
    }

}
