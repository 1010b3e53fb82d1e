/*
 * Filter dropdown built on BasePopup: it inflates popup_filter into the base root, and subclasses
 * then fill its body FrameLayout. They either inflate their own layout through the overridden
 * setContentView(int), or call setDefaultListContentView for a scrolling vertical LinearListView.
 * The list methods act only after setDefaultListContentView; before that they do nothing.
 */
package com.torvavio.wuliu.pop;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvavio.wuliu.R;

import net.duohuo.dhroid.wiget.LinearListView;

/**
 * 下拉过滤弹出层
 */
public class FilterPopup extends BasePopup {

    protected TextView tvTitle;
    private FrameLayout body;
    private LinearListView listView;
    private ScrollView sv;

    public FilterPopup(Activity context) {
        super(context);
        // Must call BasePopup's version, because body is still null here and this class's override
        // inflates into body.
        super.setContentView(R.layout.popup_filter);
        tvTitle = (TextView) findById(R.id.tv_popup_title);
        body = (FrameLayout) findById(R.id.popup_filter_body);
    }

    public void setDefaultListContentView(){
        // Each call adds another ScrollView to body, and listView then refers only to the newest
        // list.
        sv = new ScrollView(context);
        listView = new LinearListView(context);
        listView.setOrientation(LinearLayout.VERTICAL);
        sv.addView(listView);
        body.addView(sv);
    }

    /**
     * 将界面添加到过滤器中
     */
    @Override
    public View setContentView(int layoutRes) {
        return LayoutInflater.from(context).inflate(layoutRes, body);
    }

    /**
     * 设置过滤器界面的margin-bottom
     */
    public void setBottomMargin(int bottomMargin) {
        // The margin is honoured only if body's parent is a LinearLayout, since that is the params
        // type set here; it also resets both sizes to MATCH_PARENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.bottomMargin = bottomMargin;
        body.setLayoutParams(lp);
    }

    /**
     * 设置过滤器标题
     */
    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * 隐藏标题
     */
    public void hideTitle() {
        tvTitle.setVisibility(View.GONE);
    }

    /**
     * 显示标题
     */
    public void showTitle() {
        tvTitle.setVisibility(View.VISIBLE);
    }

    /**
     * 设置列表数据适配器
     */
    public void setAdapter(ListAdapter adapter) {
        // Before setDefaultListContentView, listView is null and the adapter is silently dropped.
        if (listView != null){
            listView.setAdapter(adapter);
        }
    }

    public void setVerticalScrollBarEnabled(boolean enable){
        if (listView != null){
            listView.setVerticalScrollBarEnabled(enable);
        }
    }

    /**
     * 设置列表item点击监听
     */
    public void setOnItemClickListener(LinearListView.ItemClickListener listener){
        if (listView != null){
            listView.setOnItemClickListener(listener);
        }
    }

    public LinearListView getListView(){
        // Returns null until setDefaultListContentView has been called.
        return listView;
    }

}
