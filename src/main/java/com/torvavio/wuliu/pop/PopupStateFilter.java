/*
 * Shows a drop-down list of order states for the current user role and reports the picked state
 * through the inherited callback. The constructor builds the list once from the role, binds it to
 * a ListView through an inner adapter and wires the clear and commit buttons. selectedId holds the
 * list position of the last pick and is shared with the adapter, which highlights that row.
 * showAsDropDown redraws the list so a kept selection is shown again. Clear resets the selection,
 * and commit only closes the popup.
 */
package com.torvavio.wuliu.pop;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.SimpleInfoBean;
import com.torvavio.wuliu.config.UserPerference;

import java.util.ArrayList;

import net.duohuo.dhroid.ioc.Ioc;

/**
 * 订单状态选择
 */
public class PopupStateFilter extends FilterPopup implements AdapterView.OnItemClickListener,View.OnClickListener {
    private StateFilterAdapter adapter;
    private ListView mListView;
    private ArrayList<SimpleInfoBean> states;
    /**
     * List position of the chosen row, not the state id of its bean; -1 means nothing is chosen.
     * In the driver list the first row has id 2, so position 0 stands for state 2.
     */
    public int selectedId =-1;

    public PopupStateFilter(Activity context) {
        super(context);
        hideTitle();
        setContentView(R.layout.popup_state_filter);
        // The list is read from the user role only here, so a role change after construction does
        // not rebuild it.
        states=getStateList();
        adapter = new StateFilterAdapter(states);
        mListView = (ListView) findById(R.id.lv);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        adapter.notifyDataSetChanged();
        findById(R.id.clear).setOnClickListener(this);
        findById(R.id.commit).setOnClickListener(this);
    }

    /**
     * Redraws only when a selection exists, so the adapter re-checks selectedId and restores the
     * highlight when the popup is reopened.
     */
    public void setHistory(){
        if (selectedId != -1) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        // The redraw comes after the popup is shown, so a selection kept from an earlier opening
        // is highlighted.
        setHistory();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is stored before the callback so the adapter highlights this row on its
        // next redraw. The callback receives the bean's id, name and value, not the position.
        selectedId = position;
        SimpleInfoBean bean = adapter.getItem(position);
        callCallback(bean.id,bean.name,bean.value);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                dismiss();
                break;
            case R.id.clear:
                // reset runs first, so selectedId is already -1 when onClearParams runs.
                reset();
                onClearParams();

                break;
        }
    }
    /**
     * 数据重置
     */
    public void reset(){
        selectedId=-1;
        // cacheCity may be null, so it is cleared only when it exists.
        if (dataCache.cacheCity != null) {
            dataCache.cacheCity.clear();
        }
    }


    //订单状态
    public ArrayList<SimpleInfoBean> getStateList() {
        // The states offered depend on getCurrentRole. Role 3 gets ids 1 to 6 and 8, role 1
        // (driver) gets 2 to 6 and 8, and role 2 (shipper) gets 0 to 6 and 8. Id 7 never appears,
        // and any other role gets an empty list, which leaves the popup with no rows.
        ArrayList<SimpleInfoBean> stateList = new ArrayList<>();

        UserPerference userPerference = Ioc.get(UserPerference.class);
        if (userPerference.getCurrentRole() == 3) {
            stateList.add(new SimpleInfoBean(1, "未派单"));
            stateList.add(new SimpleInfoBean(2, "未提货"));
            stateList.add(new SimpleInfoBean(3, "未收货"));
            stateList.add(new SimpleInfoBean(4, "待传回单"));
            stateList.add(new SimpleInfoBean(5, "已传回单"));
            stateList.add(new SimpleInfoBean(6, "待结算"));
            stateList.add(new SimpleInfoBean(8, "已完成"));

        } else if (userPerference.getCurrentRole() == 1) {//司机
            stateList.add(new SimpleInfoBean(2, "未提货"));
            stateList.add(new SimpleInfoBean(3, "未收货"));
            stateList.add(new SimpleInfoBean(4, "待传回单"));
            stateList.add(new SimpleInfoBean(5, "已传回单"));
            stateList.add(new SimpleInfoBean(6, "待结算"));
            stateList.add(new SimpleInfoBean(8, "已完成"));

        } else if (userPerference.getCurrentRole() == 2) {//货主
            stateList.add(new SimpleInfoBean(0, "未处理"));
            stateList.add(new SimpleInfoBean(1, "已确认"));
            stateList.add(new SimpleInfoBean(2, "未提货"));
            stateList.add(new SimpleInfoBean(3, "未收货"));
            stateList.add(new SimpleInfoBean(4, "待传回单"));
            stateList.add(new SimpleInfoBean(5, "已传回单"));
            stateList.add(new SimpleInfoBean(6, "待结算"));
            stateList.add(new SimpleInfoBean(8, "已完成"));
        }
        return stateList;
    }


    private class StateFilterAdapter extends BaseAdapter {
        private ArrayList<SimpleInfoBean> items;
        /**
         * item, tv and image are scratch fields that every getView call overwrites; they hold no
         * per-row state.
         */
        private SimpleInfoBean item;

        private TextView tv;
        private ImageView image;


        public StateFilterAdapter(ArrayList<SimpleInfoBean> items) {
            super();
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public SimpleInfoBean getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;


        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a view is inflated only when none is offered for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_popup_state_filter, parent, false);
            }
            tv = (TextView) convertView.findViewById(R.id.tv_popfilter);
            image = (ImageView) convertView.findViewById(R.id.image_popfilter);
            item = getItem(position);

            // Both branches set the text colour and icon visibility, so a recycled row that was
            // highlighted is reset when it shows another item.
            if (selectedId == position) {
                // 选中项高亮
                tv.setTextColor(Color.parseColor("#fc6a2e"));
                image.setVisibility(View.VISIBLE);
            } else {
                tv.setTextColor(Color.parseColor("#000000"));
                image.setVisibility(View.GONE);
            }
            // The row text comes from SimpleInfoBean.toString(), so what a row shows depends on
            // that method.
            tv.setText(item.toString());

            return convertView;
        }

    }

}
