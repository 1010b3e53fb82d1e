/*
 * Lets the user extend a prefilled short address into a detailed one, and returns it to the caller
 * as a LocationBean under "addre" with RESULT_OK. The "key" extra chooses whether the from-side
 * (f*) or to-side (t*) extras are used. As the user types, AMap input tips are requested and
 * listed. Picking a tip stores its district, name and point in the bean, and any later edit clears
 * them. On confirm, a bean without a usable point has its short address geocoded first, and
 * onGeocodeSearched returns the result instead of onClick.
 */
package com.torvavio.wuliu.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.torvavio.wuliu.R;
import com.torvavio.wuliu.adapter.ChooseAddressAdapter;
import com.torvavio.wuliu.bean.LocationBean;
import com.torvavio.wuliu.ui.BaseActivity;
import com.torvavio.wuliu.ui.postgoods.PostGoodsActivity;
import com.torvavio.wuliu.tools.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.util.GsonTools;

public class DetailedAddressActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener,GeocodeSearch.OnGeocodeSearchListener {
	/**
	 * Its text always begins as the short address for the chosen side, with the cursor at the end.
	 */
	@InjectView(id = R.id.address)
	private EditText address;
	@InjectView(id = R.id.lv_input)
	private ListView lv_input;
	public ChooseAddressAdapter adapter;
	public ArrayList<Tip> tipData;
	
	/**
	 * Region ids come from the extras in initView. The address fields and point come from a picked
	 * tip or from the confirm fallback, and afterTextChanged clears them.
	 */
	public LocationBean locbean;
	/**
	 * These are the prefix shown in the field and the fallback short address. They are also the
	 * length threshold for showing tips.
	 */
	private String mFShortAddress;
	private String mTShortAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailed_address);
		initView();
		showKeyboard();
	}

	/**
	 * 初始化控件
	 */
	public void initView() {
		// Missing int extras read as 0 through Bundle.getInt, so absent ids become 0 in the bean.
		Bundle data = getIntent().getExtras();
		mFShortAddress = data.getString("fShortAddress");
		mTShortAddress = data.getString("tShortAddress");
		rightTxt.setText("确定");
		address.addTextChangedListener(this);
		lv_input.setOnItemClickListener(this);
		rightTxt.setOnClickListener(this);
		rightTxt.setVisibility(View.VISIBLE);
		locbean = new LocationBean();
		tipData = new ArrayList<Tip>();
		// When "key" is absent, the from-side extras are used.
		key = getIntent().getIntExtra("key", PostGoodsActivity.EtFrom);
		if(key==PostGoodsActivity.EtFrom){
			
			address.setText(mFShortAddress);
			address.setSelection(address.getEditableText().toString().length());
			locbean.provinceId = data.getInt("fProvinceId");
			locbean.cityId = data.getInt("fCityId");
			locbean.countyId = data.getInt("fCountyId");
			locbean.countryId = data.getInt("fCountryId");
		}else{
			address.setText(mTShortAddress);
			address.setSelection(address.getEditableText().toString().length());
			locbean.provinceId = data.getInt("tProvinceId");
			locbean.cityId = data.getInt("tCityId");
			locbean.countyId = data.getInt("tCountyId");
			locbean.countryId = data.getInt("tCountryId");
		}
	}

	/**
	 * 显示键盘
	 */
	public void showKeyboard() {
		address.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) address.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(address, InputMethodManager.SHOW_FORCED);
			}
		}, 300);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightTxt :
			// Both checks run whatever the side, so text equal to either short address is
			// rejected, as is empty text.
			if (getText(address).equals(mFShortAddress)||isEmpty(address)) {
				toast("请填写详细地址");
				break;
			}
			if (getText(address).equals(mTShortAddress)||isEmpty(address)) {
				toast("请填写详细地址");
				break;
			}
			// No tip gave coordinates (isLatLonPoint means the point is unset), so the short
			// address is geocoded; onGeocodeSearched then sets the point and finishes the activity.
			if(locbean.isLatLonPoint()){
				if(key==PostGoodsActivity.EtFrom){
					// The short address is geocoded, not the typed text. The activity stays open
					// until onGeocodeSearched finishes it.
					doSearch(mFShortAddress);
				}else{
					doSearch(mTShortAddress);
				}
				break;
			}else{
				if(key==PostGoodsActivity.EtFrom){
					// Fields are filled only when no tip was picked. The detail is what follows
					// the short address, or the whole text once the short address was edited.
					// For example, with short address "AB" and text "ABC12", the address is "C12".
					if (isEmpty(locbean.shortAddress)) {
						locbean.shortAddress = mFShortAddress;
						locbean.address = Tools.detailAddress(getText(address), mFShortAddress);
						locbean.fullAddress = getText(address);
					}
				}else{
					if (isEmpty(locbean.shortAddress)) {
						locbean.shortAddress = mTShortAddress;
						locbean.address = Tools.detailAddress(getText(address), mTShortAddress);
						locbean.fullAddress = getText(address);
					}
				}
				
				Intent data = new Intent();
				data.putExtra("addre", locbean);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(final Editable s) {
		// Text that is no longer a picked tip's drops that tip's address and point.
		if (!s.toString().equals(locbean.fullAddress)) {
			locbean.shortAddress = null;
			locbean.latitude = 0;
			locbean.longitude = 0;
		}
		// The second query argument is the bean's shortAddress, which is null after any manual
		// edit.
		String newText = s.toString().trim();  
		try {  
			Inputtips inputTips = new Inputtips(this,  
					new Inputtips.InputtipsListener() {
			@Override
			public void onGetInputtips(List<Tip> tipList, int rCode) {
				if (rCode == 1000) {// 正确返回
					if (tipList != null && tipList.size() > 0) {
						if (key == PostGoodsActivity.EtFrom) {
							// s is the live Editable, so these lengths are read when the tips
							// arrive, not when they were requested. With short address "AB", text
							// "ABC" shows the list, "" hides it, and "AB" leaves it as it was.
							if (s.length() > mFShortAddress.length()) {
								lv_input.setVisibility(View.VISIBLE);
							} else if (s.length() == 0) {
								lv_input.setVisibility(View.GONE);
							}
						} else {
							if (s.length() > mTShortAddress.length()) {
								lv_input.setVisibility(View.VISIBLE);
							} else if (s.length() == 0) {
								lv_input.setVisibility(View.GONE);
							}
						}
						tipData.clear();
						tipData.addAll(tipList);
						// A new adapter is built for every response and given the trimmed current
						// text.
						adapter = new ChooseAddressAdapter(context, 0, tipData, s.toString().trim());
						lv_input.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});  
			// Any exception while building or sending the request is swallowed, so the list simply
			// keeps its old contents.
			inputTips.setQuery(new InputtipsQuery(newText, locbean.shortAddress)); //城市限定
			inputTips.requestInputtipsAsyn(); // 请求异步返回  

		} catch (Exception e) {  
		}  
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tip without coordinates is refused, so the bean only takes a point from a tip that has
		// one.
		if(tipData.get(position).getPoint()==null){
			toast("该地址无经纬度，请重新选择地址");
		}else{
			if (key == PostGoodsActivity.EtFrom) {
				address.setText(mFShortAddress
						+ tipData.get(position).getName());
			} else {
				address.setText(mTShortAddress
						+ tipData.get(position).getName());
			}
			// The setText above has already fired afterTextChanged, which cleared the bean. The
			// fields are therefore filled after it, and fullAddress then matches the text, so the
			// next change will clear them.
			address.setSelection(address.getEditableText().toString().length());
			locbean.shortAddress = tipData.get(position).getDistrict();
			locbean.address   = tipData.get(position).getName();
			locbean.setLatLonPoint(tipData.get(position).getPoint());
			locbean.fullAddress = getText(address);
		}
	}
	/**
	 * 经纬度查询
	 * @param address
	 */
	public void doSearch(String address) {
		// A new GeocodeSearch is made per call with this activity as listener. An empty city is
		// passed to the query.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		GeocodeQuery query = new GeocodeQuery(address,"");
		geocoderSearch.getFromLocationNameAsyn(query);
		// The loading prompt stays up until onGeocodeSearched calls unShowPrompt.
		netPrompt.showLoading(false);
	}

	private int key;
	public GeocodeSearch geocoderSearch;
	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {

	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int code) {
		// The activity always finishes here, whatever the code. Only the first geocode result's
		// point is used, and only if it is non-null.
		netPrompt.unShowPrompt();
		log("onGeocodeSearched:"+code);
		if(geocodeResult!=null && geocodeResult.getGeocodeAddressList()!=null
				&& !geocodeResult.getGeocodeAddressList().isEmpty()){
			GeocodeAddress address=geocodeResult.getGeocodeAddressList().get(0);
			if(address.getLatLonPoint()!=null){
				log("onGeocodeSearched:"+GsonTools.toJson(address.getLatLonPoint()));
				locbean.setLatLonPoint(address.getLatLonPoint());
			}
		}
		// This is the same fallback as onClick. It fills the fields only when no tip was picked.
		if(key==PostGoodsActivity.EtFrom){
			if (isEmpty(locbean.shortAddress)) {
				locbean.shortAddress = mFShortAddress;
				locbean.address = Tools.detailAddress(getText(address), mFShortAddress);
				locbean.fullAddress = getText(address);
			}
		}else{
			if (isEmpty(locbean.shortAddress)) {
				locbean.shortAddress = mTShortAddress;
				locbean.address = Tools.detailAddress(getText(address), mTShortAddress);
				locbean.fullAddress = getText(address);
			}
		}
		Intent data = new Intent();
		data.putExtra("addre", locbean);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

}
