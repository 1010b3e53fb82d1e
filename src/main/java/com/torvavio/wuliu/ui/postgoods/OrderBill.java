/*
 * Shows the freight bill of an order passed in through start: goods name, ordered and actual
 * weight with the price's unit text, frozen amount, unit price, extra charges and total. initView
 * reads the bean from the extras, fills the labels and then adds one row per extra charge under
 * additionLayout.
 */
package com.torvavio.wuliu.ui.postgoods;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;

import net.duohuo.dhroid.ioc.annotation.InjectView;

public class OrderBill extends BaseActivity {

	@InjectView(id = R.id.goodsName)
	private TextView goodsName;
	@InjectView(id = R.id.originalWeight)
	private TextView originalWeight;
	@InjectView(id = R.id.realWeight)
	private TextView realWeight;
	@InjectView(id = R.id.freeze)
	private TextView freeze;
	@InjectView(id = R.id.price)
	private TextView price;
	@InjectView(id = R.id.addition)
	private TextView addition;
	@InjectView(id = R.id.totalPrice)
	private TextView totalPrice;
	@InjectView(id = R.id.additionLayout)
	private LinearLayout additionLayout;
    private OrderBean bean;

	/**
	 * The order travels as a Serializable extra, so OrderBean and every object it holds must be
	 * serializable.
	 */
	public static void start(Activity context,OrderBean bean){
		Bundle extras = new Bundle();
		extras.putString("title", "运费账单");
		extras.putSerializable("orderBean",bean);
		Tools.startActivity(context,OrderBill.class,extras);
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_bill);
		initView();
	}

	private void initView() {
        // There is no null check, so this screen needs the orderBean extra that start supplies.
        bean = (OrderBean) getIntent().getSerializableExtra("orderBean");
		goodsName.setText(bean.getGoodsName());
		// Both weights get the same unit text from the price, e.g. 12.5 with unit text T shows as
		// 12.5 T.
		originalWeight.setText(bean.getWeight()+" "+bean.price.getUnitText());
		realWeight.setText(bean.getActuallWeight()+" "+bean.price.getUnitText());
		freeze.setText(bean.getPrice().getFrozen()+"");
		price.setText(bean.getPrice().getPriceUnitPrice()+"");
		// The extras total comes from getPriceExtraTotal, while the rows below list each charge on
		// its own.
		addition.setText("￥ "+bean.getPriceExtraTotal()+"元");
		totalPrice.setText("￥ "+bean.getPrice().getTotalPrice());

		LayoutInflater inflater = LayoutInflater.from(this);
		// Rows are appended after whatever additionLayout already holds; with an empty extras list
		// no row is added.
		for (int i=0 ; i<bean.getPriceExtra().size();i++){
			// Each row is inflated without a parent so it can be added to the layout directly;
			// layout params come from `additionLayout`.
			View view = inflater.inflate(R.layout.item_addition, null);
			TextView tv = (TextView) view.findViewById(R.id.additionMoney);
			// Each row reads amount(type), e.g. an amount of 50 of type T shows as 50(T).
			tv.setText(bean.getPriceExtra().get(i).amount+"("+bean.getPriceExtra().get(i).type+")");
			additionLayout.addView(view);
		}
	}

}
