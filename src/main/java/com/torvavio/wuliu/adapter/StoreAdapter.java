/*
 * Lists StoreBean warehouses from STORE_LIST_URL, with a name and address in each item_store row.
 * Tapping a row's commit button returns that bean to the calling activity under "data" with
 * RESULT_OK, then finishes the activity.
 */
package com.torvavio.wuliu.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.StoreBean;
import com.torvavio.wuliu.tools.Tools;

import net.duohuo.dhroid.adapter.NetAdapter;

public class StoreAdapter extends NetAdapter<StoreBean> {

	final static String STORE_LIST_URL = "http://api.freight.example/stores";// 仓库列表

	public StoreAdapter(final Activity context, final int requestCode) {
		super(context, R.layout.item_store, STORE_LIST_URL);
		addField("warehouseName", R.id.storeName);
		addField("warehouseAddr", R.id.storeAddress);

		setInViewClickListener(R.id.commit, new NetAdapter.InViewClickListener<StoreBean>() {

			@Override
			public void onClick(View v, int position,
										StoreBean bean) {
				// requestCode is only logged, and the returned result does not depend on it.
				Tools.log("OnClickListener:" + requestCode);
				Intent data = new Intent();
				data.putExtra("data", bean);
				context.setResult(Activity.RESULT_OK, data);
				context.finish();
			}
		});
	}

}
