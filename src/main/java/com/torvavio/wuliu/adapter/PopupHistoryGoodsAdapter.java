/*
 * Lists OrderBean records that NetAdapter loads from HISTORY_URL, one item_history_goods row each.
 * Each row shows the to and from addresses and a one-line summary of the goods. Tapping a row
 * hands that order to PopupHistoryToPostGoodsActivity and closes the current activity.
 */
package com.torvavio.wuliu.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.ui.postgoods.PopupHistoryToPostGoodsActivity;

import net.duohuo.dhroid.adapter.NetAdapter;
import net.duohuo.dhroid.adapter.ValueMap;
import net.duohuo.dhroid.adapter.ViewHolder;

public class PopupHistoryGoodsAdapter extends NetAdapter<OrderBean> {

	final static String HISTORY_URL = "http://api.freight.example/orders";// 获取历史委托订单

	public PopupHistoryGoodsAdapter(final Activity context) {
		super(context, R.layout.item_history_goods, HISTORY_URL);
		addField("toLocation.fullAddress", R.id.tv_to);
		addField("fromLocation.fullAddress", R.id.tv_from);
		// The "id" field is only a hook, because the summary is built from the row's OrderBean.
		// Nothing separates the weight from the unit text or the unit text from the consignee
		// name. For example, goods A, weight 20, unit text U and a null consignee give "A 20U".
		addField(new ValueMap("id", R.id.tv_info) {

			@Override
			public Object fix(ViewHolder holder, View itemV, int position,
							  Object value) {
				TextView tv_info = (TextView) holder.getView(R.id.tv_info);
				tv_info.setText(getItem(position).goodsName + " "
						+ getItem(position).weight
						+ getItem(position).getPrice().getUnitText()
						+ (getItem(position).consignee == null ?
						"" :
						getItem(position).consignee.name
				));
				// The marker string is returned in place of a display value once the text has been
				// set here.
				return "**AlreadDealTheValue**";
			}
		});
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				PopupHistoryToPostGoodsActivity.start(
						getContext(),
						getItem(position)
				);
				// Finishing right after the start leaves the new activity in place of this popup.
				getContext().finish();
			}
		});

	}
}
