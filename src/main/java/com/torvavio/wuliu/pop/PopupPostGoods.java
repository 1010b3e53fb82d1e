/*
 * Shows a popup with three ways to start posting goods plus a cancel button. The two list choices
 * open VListActivity with a title and a PostGoodsActivity type constant, and the third opens
 * PostGoodsActivity directly.
 */
package com.torvavio.wuliu.pop;

import android.app.Activity;
import android.view.View;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.common.VListActivity;
import com.torvavio.wuliu.ui.postgoods.PostGoodsActivity;

public class PopupPostGoods extends BasePopup implements android.view.View.OnClickListener {

	public PopupPostGoods(Activity activity) {
		super(activity);
		setContentView(R.layout.popup_post_goods);

		
		findById(R.id.bt_historyWaybill).setOnClickListener(this);
		findById(R.id.bt_agreementWaybill).setOnClickListener(this);
		findById(R.id.bt_ordinaryWaybill).setOnClickListener(this);
		findById(R.id.cancel).setOnClickListener(this);
		

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			dismiss();
			break;
		case R.id.bt_historyWaybill:
			//历史条目
			VListActivity.start(context, R.string.popup_history_goods, PostGoodsActivity.History);
			break;
		case R.id.bt_agreementWaybill:
			//协议条目
			VListActivity.start(context, R.string.popup_pro_way, PostGoodsActivity.ProtocolWay);
			break;
		case R.id.bt_ordinaryWaybill:
			//普通条目
			Tools.startActivity(context, PostGoodsActivity.class, R.string.post);

			break;

		default:
			break;
		}
		// Runs after every click, so each choice also closes the popup.
		dismiss();
	}
}
