/*
 * Lists storehouses through a StoreAdapter and lets the user narrow them by region with a popup
 * filter. initView binds the adapter to the list, starts the first load with refresh and sets up
 * the popup. The popup's callbacks add or remove the adapter's from parameter and reload, while
 * the filter checkbox's text and colour track whether a region is active.
 */
package com.torvavio.wuliu.ui.postgoods;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.adapter.StoreAdapter;
import com.torvavio.wuliu.pop.BasePopup;
import com.torvavio.wuliu.pop.PopupRegionFilter;
import com.torvavio.wuliu.tools.ResourceUtils;
import com.torvavio.wuliu.ui.BaseActivity;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.wiget.VListView;

public class StoreHouse extends BaseActivity {

    private StoreAdapter mAdapter;
    private PopupRegionFilter popFilter;
	/**
	 * Last region id sent as the from parameter; set to -1 on clearing, so picking any real region
	 * afterwards triggers a reload.
	 */
	private int filterId;
		
	@InjectView(id = R.id.listView)
	private VListView mListView;
	@InjectView(id = R.id.filter)
	private CheckBox filter;
	@InjectExtra(name = "type", def = "10")
    public Integer type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_house);
		initView();
	}
	private void initView() {
		mAdapter = new StoreAdapter(this,type);
		mAdapter.setVListView(mListView);
		mListView.setAdapter(mAdapter);
		// refresh is called after setAdapter, so the first load goes into a list that is already
		// bound.
		mAdapter.refresh();
		mListView.setEmptyText("暂无仓库");
		initFilter();
	}
	
	public void onClick(View v){
	    	// Whichever view is routed here becomes the popup's anchor; the text turns yellow
	    	// while the popup is open, and onDismiss restores the grey only when no region is
	    	// chosen.
	    	popFilter.showAsDropDown(v);
		filter.setTextColor(ResourceUtils.getColor(R.color.text_yellow));
	}
	
	private void initFilter() {
		
		popFilter = new PopupRegionFilter(this.context);
        popFilter.setCallback(new BasePopup.PopupCallback() {
            @Override
            public void onClearParams(){
			filterId = -1;
			mAdapter.removeParam("from");
			mAdapter.refresh();
			filter.setText("按省市区筛选仓库");
			filter.setTextColor(ResourceUtils.getColor(R.color.color7));
            }

            @Override
            public void onCallback(int from,                         
                                   String textToShow, String intentText) {
                // Choosing the region already in use skips the reload and only updates the text.
                if(filterId != from){
				filterId = from;
                    mAdapter.addParam("from",from);
                    mAdapter.refresh();
                }
			filter.setText(intentText);
			filter.setTextColor(ResourceUtils.getColor(R.color.text_yellow));
            }
        });
        popFilter.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
			filter.setChecked(false);
			// The check compares against the default prompt text, so it must match the string set
			// in onClearParams.
			if (filter.getText().equals("按省市区筛选仓库")){
				filter.setTextColor(ResourceUtils.getColor(R.color.color7));
			}
            }
        });
	}

}
