/*
 * Shows an order built on an earlier screen for a final check, lets the user ask for a
 * confirmation code, then submits the order. start packs the OrderBean, price, order number and
 * pricing method into extras. onCreate reads them in initView, fills the labels and reveals the
 * optional rows, and initUnit then picks the quantity label from the pricing method. Clicks send
 * either a code request or the full order through postDatas, and onResult tells the two replies
 * apart by their URL.
 */
package com.torvavio.wuliu.ui.postgoods;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.OrderBean;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

public class ConfirmOrder extends BaseActivity {

	@InjectView(id = R.id.from)
	private TextView fromLocation;
	@InjectView(id = R.id.to)
	private TextView toLocation;
	@InjectView(id = R.id.goodsName)
	private TextView goodsName;
	@InjectView(id = R.id.weight)
	private TextView weight;
	@InjectView(id = R.id.loadingTime)
	private TextView loadingTime;
	@InjectView(id = R.id.unLoadingTime)
	private TextView unLoadingTime;
	@InjectView(id = R.id.price)
	private TextView price;
	@InjectView(id = R.id.company)
	private TextView company;
	@InjectView(id = R.id.contactCompany)
	private TextView contactCompany;
	@InjectView(id = R.id.userMark)
	private TextView userMark;
	@InjectView(id = R.id.userPhone)
	private TextView userPhone;
	@InjectView(id = R.id.orderNo)
	private TextView orderNumber;
	@InjectView(id = R.id.code)
	private EditText code;
	@InjectView(id = R.id.tv_weight)
	private TextView tv_weight;

    /**
     * Set only from the intent in initView; commit reads its fields, so a submit needs the bean
     * that initView loaded.
     */
    private OrderBean bean;
 	private String orderNo;
 	private double total_price;
 	/**
 	 * Pricing method code from the extras; it picks the quantity label in initUnit and is sent
 	 * with the order.
 	 */
 	private int priceMethod;

 	/**
 	 * The extra keys written here must match those read in initView: "orderNo", "price", "priceMethod"
 	 * and "orderBean". total_price 0 hides the price row.
 	 */
 	public static void start(Activity context,OrderBean bean,double total_price,String orderNo,int priceMethod){
		Bundle extras = new Bundle();
		extras.putString("title", "运单详情");
		extras.putSerializable("orderBean",bean);
 		extras.putDouble("price",total_price);
 		extras.putString("orderNo",orderNo);
		extras.putInt("priceMethod",priceMethod);
		Tools.startActivity(context,ConfirmOrder.class,extras);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);
		// Any exception while filling the view is only logged, so the screen still opens and
		// initUnit still runs.
		try {
			initView();
		}catch (Exception e){
			Tools.log(e.toString());
		}
		// Runs after initView because priceMethod is read there; priceMethod is read before the
		// bean is touched, so it is already set even if filling the labels throws.
		initUnit();
	}

	private void initUnit() {
		// Codes 1 to 6 each set a unit label; any other value, such as the default 0, leaves the
		// label defined in the layout.
		switch (priceMethod){
			case 1:
				tv_weight.setText("重 量/吨：");
				break;
			case 2:
				tv_weight.setText("车 次/车：");
				break;
			case 3:
				tv_weight.setText("立 方/方：");
				break;
			case 4:
				tv_weight.setText("货柜(1*20)\n" +
						"数  量/个:");
				break;
			case 5:
				tv_weight.setText("货柜(2*20)\n" +
						"数  量/个:");
				break;
			case 6:
				tv_weight.setText("货柜(1*40)\n" +
						"数  量/个:");
				break;
		}
	}

	private void initView() {
		orderNo = getIntent().getStringExtra("orderNo");
		// Missing extras fall back to 0 for price and priceMethod, and to null for the order
		// number.
		total_price =  getIntent().getDoubleExtra("price",0);
		priceMethod = getIntent().getIntExtra("priceMethod",0);
		bean= (OrderBean) getIntent().getSerializableExtra("orderBean");
		if (bean != null){
			fromLocation.setText(bean.fromLocation.getFullAddress());
			toLocation.setText(bean.toLocation.getFullAddress());
			goodsName.setText(bean.getGoodsName());
			weight.setText(String.valueOf(bean.getWeight()));
			loadingTime.setText(bean.getGoTime());
			company.setText(bean.getConsignor().name);
			contactCompany.setText(bean.getPickupContact().name);
			// Concatenation turns a null order number into the text null instead of throwing.
			orderNumber.setText(""+orderNo);
			// The unload-time, price and remark rows are shown only when they have content; e.g. a
			// price of 0 keeps the price row as the layout defines it.
			if (isNotEmpty(bean.getToTime())){
				show(R.id.preUnLT);
				unLoadingTime.setText(bean.getToTime());
			}
			if (total_price != 0){
				show(R.id.prePrice);
				// The price uses Java's default double formatting, e.g. 1200 shows as 1200.0.
				price.setText("￥ "+total_price);
			}
			if (isNotEmpty(bean.getRemark())){
				show(R.id.reMarkLayout);
				userMark.setText(bean.getRemark());
			}
		}else{
			toast("获取数据失败");
		}
	}
	
	public void onClick(View v){
		switch (v.getId()){
		case R.id.commit:
			commit();
			break;
		case R.id.getConfirmCode:
			// The code request carries only the order number.
			Map<String, Object> param = new HashMap<>();
			param.put("orderNo",orderNo);
			postDatas("http://api.example/codes", param);
			break;
		default:
			break;
		}
	}

	
	private void commit(){
		// Locations are sent as JSON strings while the other fields go in as plain values; the
		// inherited params map is filled in place.
		params.put("fromLocation",gson.toJson(bean.fromLocation));
		params.put("toLocation",gson.toJson(bean.toLocation));
		params.put("goodsName",bean.getGoodsName());
		params.put("weight",bean.getWeight());
		params.put("priceMethod",priceMethod);
		params.put("goTime",bean.getGoTime());
		params.put("toTime",bean.getToTime());
		params.put("consigneeId",bean.getConsignor().id);
		params.put("pickupContactId",bean.getPickupContact().id);
		params.put("remark",bean.getRemark());
		params.put("code",code.getText());
		params.put("orderNo",orderNo);
		// At most one store id is sent, with inStoreId taking precedence; when both are 0 neither
		// key is added.
		if (bean.inStoreId != 0){
			params.put("inStoreId",bean.inStoreId);
		}else if (bean.outStoreId != 0){
			params.put("outStoreId",bean.outStoreId);
		}
		postDatas("http://api.example/orders",params);
	}

	@Override
	public void onResult(String url, Response response) throws Exception {
		// Replies are matched by exact URL, so these strings must stay identical to the ones
		// passed to postDatas; a successful order closes the screen, while a code reply only shows
		// a toast.
		if (url.equals("http://api.example/orders")){
			toast("生成订单成功");
			finish();
		}else if (url.equals("http://api.example/codes")){
			toast("验证码已发送");
		}
	}

}
