/*
 * Lists the credit comments of a business card, one row per comment with the commenter's phone
 * number, the score, the comment text and the time. A row is inflated only when no recycled view
 * is passed in. No holder is kept, so the text views are looked up by id on every bind.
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
 * 名片-信用评价列表：评价人手机号、评分、内容、时间。
 */
public class CardCreditAdapter extends BaseAdapter {

    private ArrayList<CardBean.CommentListBean> data;
    private Context context;

    public CardCreditAdapter(ArrayList<CardBean.CommentListBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A reply without the list shows none.
        return data == null ? 0 : data.size();
    }

    @Override
    public CardBean.CommentListBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every field is overwritten below, so no value from its
        // previous item stays visible.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_card_credit, parent, false);
        }
        CardBean.CommentListBean bean = getItem(position);
        ((TextView) convertView.findViewById(R.id.mobile)).setText(bean.mobile);
        ((TextView) convertView.findViewById(R.id.score)).setText(bean.score + "分");
        ((TextView) convertView.findViewById(R.id.commentContent)).setText(bean.content);
        ((TextView) convertView.findViewById(R.id.createTime)).setText(bean.createTime);
        return convertView;
    }
}
