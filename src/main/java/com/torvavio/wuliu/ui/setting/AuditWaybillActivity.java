/*
 * Shows the waybills waiting for audit in a checkable list and submits the chosen order ids for
 * approval in one request. onCreate requests the pending list. onResult fills mData, builds the
 * adapter and records every id in allList. Item taps, select-all and cancel-selection keep the
 * adapter's shared per-position selection map, checkNum and idList in step, and dataChanged
 * redraws the list and the counter text. audit sends allList when checkNum equals the row count
 * and idList otherwise, joined by commas. A successful audit clears this state and requests the
 * list again.
 */
package com.torvavio.wuliu.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.adapter.AuditWaybillAdapter;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.config.UserPerference;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditWaybillActivity extends BaseActivity implements View.OnClickListener{
    @InjectView(id = R.id.listView)  private ListView mListView;
    @InjectView(id = R.id.cb_checkAll)  private CheckBox cb_checkAll;
    @InjectView(id = R.id.cb_cancelSelection) private CheckBox cb_cancelSelection;
    @InjectView(id = R.id.tv_show) private TextView tv_show;
    @InjectView(id = R.id.tv_unOpen) private TextView unOpen;
    @Inject private UserPerference userPerference;

    private ArrayList<OrderBean> mData;
    private AuditWaybillAdapter mAdapter;
    /**
     * Ids of rows picked one tap at a time; select-all does not add to this set, so it can hold
     * fewer ids than checkNum counts while the select-all box is checked.
     */
    HashSet<Integer> idList;
    /**
     * Ids of every loaded row, filled after each list response and sent when every row counts as
     * selected.
     */
    HashSet<Integer> allList;
    /**
     * Number of selected rows shown in tv_show: taps raise and lower it, select-all sets it to
     * mData.size(), and cancel-selection lowers it once per cleared row.
     */
    private int checkNum;
    private OrderBean orderBean;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit_waybill);
        // The response to this request is handled in onResult.
        getDatas("http://api.freight.example/imports");
        initView();
        itemCheck();
    }

    private void initView() {
        findById(R.id.leftImage).setOnClickListener(this);
        mData=new ArrayList<>();
        // mData is still empty here, so this hides the list and shows the no-waybill message;
        // onResult calls it again once rows have arrived.
        isOrderCheck();
        idList=new HashSet<>();
        allList=new HashSet<>();
    }
    /**
     * List条目checkBox选择
     */
    private void itemCheck(){
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cb_cancelSelection.setClickable(true);
                cb_checkAll.setClickable(true);
                // Each row's tag holds the adapter's ViewHolder, which gives access to that row's
                // CheckBox.
                AuditWaybillAdapter.ViewHolder holder= (AuditWaybillAdapter.ViewHolder) view.getTag();
                holder.cb.toggle();
                // The selection is kept in the adapter's static map keyed by row position, so the
                // adapter can redraw the state later.
                AuditWaybillAdapter.getIsSelected().put(position, holder.cb.isChecked());//将CheckBox的选择状态记录下来
                if (holder.cb.isChecked()){
                    if (cb_cancelSelection.isChecked()){
                        cb_cancelSelection.setChecked(false);
                    }
                    checkNum++;
                    idList.add(mData.get(position).id);
                    // Example: with 3 rows, picking the third distinct id makes idList.size()
                    // equal 3, so select-all is checked and made unclickable.
                    if (idList.size()==mData.size()){
                        cb_checkAll.setChecked(true);
                        cb_checkAll.setClickable(false);
                    }
                }else {
                    // Select-all leaves idList unfilled, so every id from allList is copied in
                    // before this row's id is removed; unchecking one of 3 rows after select-all
                    // leaves the other 2 ids.
                    if (cb_checkAll.isChecked()){
                        for (Integer orderId : allList){
                            idList.add(orderId);
                        }
                        cb_checkAll.setChecked(false);
                    }
                    idList.remove(mData.get(position).id);
                    checkNum--;
                }
                tv_show.setText("已选中"+checkNum+"项");
                dataChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cb_checkAll:
                checkAll();
                break;
            case R.id.cb_cancelSelection:
                cancelSelection();
                break;
            case R.id.bt_audit:
                audit();
                break;
            case R.id.leftImage:
                finish();
                break;
        }
    }

    private void checkAll() {
        // Both tests come down to the list being non-empty; with no rows the box is only made
        // unclickable.
        if (mData.size()!=0 && mData.size()>0){
            if (cb_cancelSelection.isChecked()){
                cb_cancelSelection.setChecked(false);
            }
            cb_cancelSelection.setClickable(true);
            if (cb_checkAll.isChecked()){
                cb_checkAll.setClickable(false);
            }
            for (int i = 0; i < mData.size(); i++) {
                    AuditWaybillAdapter.getIsSelected().put(i, true);
            }
            // idList is left as it was; audit uses checkNum equal to the row count as its sign to
            // send allList instead.
            checkNum=mData.size();
            dataChanged();
        }else{
            cb_checkAll.setClickable(false);
        }
    }

    private void cancelSelection() {
        if (mData.size()!=0 && mData.size()>0){
            idList.clear();
            if (cb_checkAll.isChecked()){
                cb_checkAll.setChecked(false);
                cb_checkAll.setClickable(true);
            }
            if (cb_cancelSelection.isChecked()){
                cb_cancelSelection.setClickable(false);
            }
            for (int i = 0; i < mData.size(); i++) {
                // Each position still selected lowers checkNum by one, so after select-all of 4
                // rows the count goes from 4 to 0.
                if (AuditWaybillAdapter.getIsSelected().get(i)) {
                    AuditWaybillAdapter.getIsSelected().put(i, false);
                    checkNum--;
                }
            }
            dataChanged();
        }else{
            cb_cancelSelection.setClickable(false);
        }
    }

    private void audit() {
        StringBuffer stringBuffer=new StringBuffer();
        // A full selection sends every loaded id from allList, because select-all never filled
        // idList.
        if (checkNum==mData.size()){
            for (Integer orderId : allList){
                stringBuffer.append(orderId);
                stringBuffer.append(",");
            }
        }else {
            for (Integer orderId : idList){
                stringBuffer.append(orderId);
                stringBuffer.append(",");
            }
        }
        // Drops the trailing comma: ids 7 and 9 build "7,9," in set order, which becomes "7,9".
        if (stringBuffer.length()!=0 && stringBuffer.length()>0){
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        }
        // Empty text with rows loaded means nothing was picked, so only a prompt is shown; with no
        // rows nothing is sent.
        if (stringBuffer.length()==0 && mData.size()>0){
            toast("请选择审核的运单");
        }else if (mData.size()!=0){
            params.put("oids", stringBuffer);
            putDatas("http://api.freight.example/oChecksAll", params,true);
        }
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        // List response: each element of the "list" array is parsed into an OrderBean and appended
        // to mData.
        if (url.contains("http://api.freight.example/imports")){
            JSONObject jsonObject=new JSONObject(response.getData());
            JSONArray jsonArray=new JSONArray(jsonObject.optString("list"));
            for (int i=0;i<jsonArray.length();i++){
                mData.add(gson.fromJson(jsonArray.getString(i), OrderBean.class));
            }
            // Switches between the list and the empty message now that mData has been filled.
            isOrderCheck();
            mAdapter=new AuditWaybillAdapter(mData, this);
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            for (int j=0;j<mData.size();j++){
                allList.add(mData.get(j).id);
            }
        }else if (url.contains("http://api.freight.example/oChecksAll")){
            toast("审核成功");
            mData.clear();
            allList.clear();
            idList.clear();
            checkNum=0;
            getDatas("http://api.freight.example/imports");
            dataChanged();
        }

    }
    /**
     * Redraws the rows from the shared selection map and rewrites the selected-count text.
     */
    private void dataChanged() {
        mAdapter.notifyDataSetChanged();
        tv_show.setText("已选中" + checkNum + "项");
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }
    /**
     *判断是否有运单
     *
     */
    public void isOrderCheck(){
        // Both tests come down to mData being non-empty.
        if (mData.size()!=0 && mData.size()>0) {
            mListView.setVisibility(View.VISIBLE);
            unOpen.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            unOpen.setVisibility(View.VISIBLE);
            unOpen.setText("暂无需要审核的运单");
        }
    }

}
