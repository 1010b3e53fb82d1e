/*
 * Lets the user build an address from four linked region lists (province, city, county, street)
 * plus free text typed after the region prefix, and returns it as a LocationBean in the "address"
 * result extra. Picking a region calls the matching set method. That method resets the lower
 * levels, writes the new prefix into the address field and reloads the lower lists. The name
 * fields and bean are shared by every method. The text watcher keeps the field from shrinking
 * below the prefix and asks AMap for input tips once the text is longer than the prefix.
 * Confirming returns the bean at once when a tip supplied coordinates, or geocodes the prefix
 * first and returns it from the geocode callback.
 */
package com.torvavio.wuliu.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.torvavio.wuliu.adapter.CityAdapter;
import com.torvavio.wuliu.bean.LocationBean;
import com.torvavio.wuliu.bean.RegionFilterBean;
import com.torvavio.wuliu.tools.DataCacheManager;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.util.GsonTools;

public class ChooseAddressActivity extends BaseActivity implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener, GeocodeSearch.OnGeocodeSearchListener {
    @InjectView(id = R.id.lv)
    private ListView province;
    @InjectView(id = R.id.sublv)
    private ListView city;
    @InjectView(id = R.id.subsublv)
    private ListView county;
    @InjectView(id = R.id.sublv4)
    private ListView street;

    /**
     * Obtained from DataCacheManager.getInstance() in initRegion; its getRegions() list is the
     * province level.
     */
    protected DataCacheManager dataCache;
    private CityAdapter provinceAdapter;
    private CityAdapter cityAdapter;
    private CityAdapter countyAdapter;
    private CityAdapter streetAdapter;

    /**
     * These lists back the lower three adapters. The set methods replace them, and both countyData
     * and streetData may be set to null.
     */
    private List<RegionFilterBean> cityData;
    private List<RegionFilterBean> countyData;
    private List<RegionFilterBean> streetData;
    @InjectView(id = R.id.address)
    public EditText address;
    @InjectView(id = R.id.inputTip)
    private ListView mListView;
    @InjectView(id = R.id.list)
    private LinearLayout listLayout;
    public ArrayList<Tip> tipData;
    public ChooseAddressAdapter adapter;

    /**
     * Names of the picked levels. They are concatenated in this order to form the region prefix
     * that the field text must start with. countyName and countryName start as "" while
     * provinceName and cityName start as null.
     */
    public String provinceName;
    public String cityName;
    public String countyName = "";
    public String countryName = "";
    /**
     * Collects the picked region ids, the address strings and the coordinates, and is sent back
     * whole as the "address" extra.
     */
    public LocationBean bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_address);
        initView();
    }

    private void initView() {
        // Must run before the text watcher is attached, since the adapters it builds are used by
        // the set methods that change the text.
        initRegion();
        rightTxt.setText("确定");
        rightTxt.setOnClickListener(this);
        rightTxt.setVisibility(View.VISIBLE);
        address.addTextChangedListener(this);
        mListView.setOnItemClickListener(this);
        bean = new LocationBean();
        tipData = new ArrayList<Tip>();
    }

    private void initRegion() {
        dataCache = DataCacheManager.getInstance();
        provinceAdapter = new CityAdapter(dataCache.getRegions(), this, 1);
        province.setAdapter(provinceAdapter);
        // The first province's city list is used directly, not copied, so the removal below also
        // changes the cached list. The code needs at least one province with at least one city.
        cityData = dataCache.getRegions().get(0).list;
        // When there is more than one entry and the first has no sub-list (by isEmpty), that first
        // entry is dropped, so the lists start at an entry with children.
        if (cityData.size() > 1 && isEmpty(cityData.get(0).list)) {
            cityData.remove(0);
        }
        cityAdapter = new CityAdapter(cityData, this, 2);
        city.setAdapter(cityAdapter);
        // County and street start as copies of the first city's and first county's children.
        // countyData.get(0) needs that first city to have at least one county.
        countyData = new ArrayList<RegionFilterBean>(cityData.get(0).list);
        countyAdapter = new CityAdapter(countyData, this, 3);
        county.setAdapter(countyAdapter);
        streetData = new ArrayList<RegionFilterBean>(countyData.get(0).list);
        streetAdapter = new CityAdapter(streetData, this, 4);
        street.setAdapter(streetAdapter);
    }

    /**
     * Picking a province clears every lower name, id and selection so that no earlier city or
     * street leaks into the composed address or the returned bean.
     */
    public void setCityData(int provinceId, String provinceName, List<RegionFilterBean> data) {
        //地址选择省份时重置市及以下行政区划
        cityName = "";
        // bean.cityId and bean.provinceId are not cleared here. cityId is only overwritten when a
        // city is picked.
        countyName = "";
        countryName = "";
        bean.countyId = 0;
        bean.countryId = 0;
        if (data.size() > 1 && isEmpty(data.get(0).list)) {
            data.remove(0);
        }
        bean.provinceId = provinceId;
        this.provinceName = provinceName;
        // setText fires afterTextChanged at once. The names are reset first so the watcher
        // measures the new, shorter prefix. With cityName empty the watcher disables the field.
        address.setText(provinceName);
        address.setSelection(address.getEditableText().toString().length());
        cityAdapter.clearSelected();
        countyAdapter.clearSelected();
        streetAdapter.clearSelected();
        cityAdapter.setData(data);
        cityAdapter.notifyDataSetChanged();
        countyAdapter.notifyDataSetChanged();
        streetAdapter.notifyDataSetChanged();
    }

    public void setCountyData(int cityId, String cityName, List<RegionFilterBean> data) {
        //地址选择城市时重置第三四级行政区划
        countryName = "";
        countyName = "";
        bean.countyId = 0;
        bean.countryId = 0;
        // Picking a city before a province is refused. The lower names and ids have already been
        // cleared above, while bean.cityId keeps its old value.
        if (isEmpty(provinceName)) {
            toast("请先选择省份");
            cityAdapter.clearSelected();
            streetAdapter.clearSelected();
            return;
        } else {
            countyData = data;
            // A null list is swapped for an empty one so the adapter gets no null. The countyData
            // field still keeps the original null.
            if (data == null) {
                data = new ArrayList<RegionFilterBean>();
            }
            bean.cityId = cityId;
            this.cityName = cityName;
            // The field now holds province plus city. countyName and countryName were reset to ""
            // first, so the watcher sees text equal to the prefix and keeps the region lists
            // shown.
            address.setText(provinceName + this.cityName);
            address.setSelection(address.getEditableText().toString().length());
            countyAdapter.clearSelected();
            streetAdapter.clearSelected();
            countyAdapter.setData(data);
            countyAdapter.notifyDataSetChanged();
            streetAdapter.notifyDataSetChanged();
        }
    }

    public void setStreetData(int countyId, String countyName, List<RegionFilterBean> data) {
        countryName = "";
        bean.countryId = 0;
        // Unlike setCountyData, the field is assigned before the city check, so it changes even
        // when the pick is refused below.
        streetData = data;
        if (data == null) {
            data = new ArrayList<RegionFilterBean>();
        }
        // A county needs a picked city. On refusal both the county and street selections are
        // cleared and bean.countyId stays 0.
        if (isEmpty(cityName)) {
            toast("请先选择城市");
            streetAdapter.clearSelected();
            countyAdapter.clearSelected();
            return;
        } else {
            bean.countyId = countyId;
            this.countyName = countyName;
            address.setText(cityName + this.countyName);
            address.setSelection(address.getEditableText().toString().length());
            streetAdapter.clearSelected();
            streetAdapter.setData(data);
            streetAdapter.notifyDataSetChanged();
        }
    }

    public void setFullAddress(int countryId, String countryName) {
        // A street needs a picked county. countyName is only non-empty after setStreetData
        // succeeded.
        if (isEmpty(countyName)) {
            toast("请先选择区或县城");
            streetAdapter.clearSelected();
            return;
        } else {
            bean.countryId = countryId;
            this.countryName = countryName;
            // The field becomes the full four-level prefix. bean.countryId and countryName are set
            // first, so the watcher's length check uses the same prefix.
            address.setText(provinceName + cityName + countyName + countryName);
            address.setSelection(address.getEditableText().toString().length());
        }
    }

    public boolean isCityNameEmpty() {
        // True only when cityName is empty and the province is none of the four named
        // municipalities. provinceName must be non-null here. afterTextChanged checks
        // isNotEmpty(provinceName) before calling it.
        return isEmpty(cityName) && !provinceName.equals("北京市") && !provinceName.equals("重庆市") && !provinceName.equals("上海市") && !provinceName.equals("天津市");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightTxt:
                // Province and city are required. County and street may stay "", in which case
                // they add nothing to the prefix.
                if (!Tools.isNotEmpty(provinceName)) {
                    toast("请选择省份");
                } else if (!Tools.isNotEmpty(cityName)) {
                    toast("请选择城市");
                } else {
                    // Without coordinates from a tip (isLatLonPoint means the point is unset),
                    // the region prefix is geocoded first, and the result is sent from
                    // onGeocodeSearched.
                    if (bean.isLatLonPoint()) {
                        doSearch(provinceName + cityName + countyName + countryName);
                    } else {
                        // An empty fullAddress means no tip was picked, or the text changed
                        // afterwards. The extra text is then split off the prefix by length: with
                        // a 6-character prefix and 10-character text, address is the last 4
                        // characters. The watcher keeps the text at least as long as the prefix.
                        if (isEmpty(bean.fullAddress)) {
                            bean.shortAddress = provinceName + cityName + countyName + countryName;
                            bean.address = getText(address).substring(bean.shortAddress.length());
                            bean.fullAddress = getText(address);
                        }
                        Intent data = new Intent();
                        data.putExtra("address", bean);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * A new GeocodeSearch is built on each call, with this activity as listener. The answer
     * arrives later in onGeocodeSearched, which closes the loading prompt shown here and finishes
     * the activity.
     */
    public void doSearch(String address) {
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);

        GeocodeQuery query = new GeocodeQuery(address, "");
        geocoderSearch.getFromLocationNameAsyn(query);
        netPrompt.showLoading(false);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) address.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED is the InputMethodManager flag that opens the keyboard even when the user
        // did not ask for it.
        imm.showSoftInput(address, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Text that is no longer a picked tip's drops that tip's address and point.
        if (!s.toString().equals(bean.fullAddress)) {
            bean.fullAddress = null;
            bean.latitude = 0;
            bean.longitude = 0;
        }
        // The field is enabled only once a province and a city are set. Otherwise it is disabled
        // and the keyboard hidden, so free text cannot be typed before the region prefix exists.
        if (Tools.isNotEmpty(provinceName) && !isCityNameEmpty()) {
            if (Tools.isNotEmpty(cityName) || provinceName.contains("香港") || provinceName.contains("澳门")) {
                address.setEnabled(true);
                // Only lengths are compared, not content. Text exactly as long as the prefix hides
                // the tip list and shows the region lists.
                if ((provinceName + cityName + countyName + countryName).length() == s.toString().length()) {
                    mListView.setVisibility(View.GONE);
                    listLayout.setVisibility(View.VISIBLE);
                } else if (s.toString().length() < (provinceName + cityName + countyName + countryName).length()) {
                    address.setText(provinceName + cityName + countyName + countryName);
                    address.setSelection(address.getEditableText().toString().length());
                } else {
                    // The whole trimmed text, prefix included, is the tip query.
                    String newText = s.toString().trim();
                    try {
                        Inputtips inputTips = new Inputtips(this, new Inputtips.InputtipsListener() {

                            @Override
                            public void onGetInputtips(List<Tip> tipList, int rCode) {
                                if (rCode == 1000) {// 正确返回
                                    if (tipList != null && tipList.size() > 0) {
                                        // The tip list replaces the region lists only while the
                                        // text is still longer than the prefix. tipData is
                                        // refilled in every case and is read by position in
                                        // onItemClick.
                                        if (s.length() > (provinceName + cityName + countyName + countryName).length()) {
                                            mListView.setVisibility(View.VISIBLE);
                                            listLayout.setVisibility(View.GONE);
                                        }
                                        tipData.clear();
                                        tipData.addAll(tipList);
                                        adapter = new ChooseAddressAdapter(context, 0, tipData, s.toString().trim());
                                        mListView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                        InputtipsQuery inputquery = new InputtipsQuery(newText, null);
                        inputTips.setQuery(inputquery);
                        inputTips.requestInputtipsAsyn();
                    } catch (Exception e) {

                    }
                }
            } else {
                address.setEnabled(false);
                Tools.hideKeyboard(address);
            }
        } else {
            address.setEnabled(false);
            Tools.hideKeyboard(address);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tips without a point are refused, since the returned bean needs coordinates.
        if (tipData.get(position).getPoint() == null) {
            toast("该地址无经纬度，请重新选择地址");
        } else {
            // setText comes before the bean is filled. The watcher it fires sees text different
            // from the old fullAddress and clears fullAddress and the point. Setting them
            // afterwards keeps the new values. The longer text also starts a new tip query.
            address.setText(provinceName + cityName + countyName + countryName + tipData.get(position).getName());
            address.setSelection(address.getEditableText().toString().length());
            // For a tip, shortAddress comes from the tip's district, not from the region prefix.
            bean.shortAddress = tipData.get(position).getDistrict();
            bean.address = tipData.get(position).getName();
            bean.setLatLonPoint(tipData.get(position).getPoint());
            bean.fullAddress = getText(address);
        }
    }

    /**
     * Replaced by each doSearch call.
     */
    public GeocodeSearch geocoderSearch;

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");  //统计页面
        MobclickAgent.onResume(this); //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this); //统计时长
        // Hides the keyboard whenever the screen leaves the foreground.
        Tools.hideKeyboard(address);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // Closes the loading prompt opened by doSearch.
        netPrompt.unShowPrompt();
        log("onGeocodeSearched:" + rCode);
        // Only the first geocode match is used. When there is none, or it has no point, the bean
        // is returned without coordinates, since the code below runs whatever rCode is.
        if (result != null && result.getGeocodeAddressList() != null && result.getGeocodeAddressList().size() > 0) {
            GeocodeAddress address = result.getGeocodeAddressList().get(0);
            if (address.getLatLonPoint() != null) {
                log("onGeocodeSearched:" + GsonTools.toJson(address.getLatLonPoint()));
                bean.setLatLonPoint(address.getLatLonPoint());
            }
        }
        // Same split of prefix and typed text as in onClick, needed because this path is reached
        // only when no tip point was set.
        if (isEmpty(bean.fullAddress)) {
            bean.shortAddress = provinceName + cityName + countyName + countryName;
            bean.address = getText(address).substring(bean.shortAddress.length());
            bean.fullAddress = getText(address);
        }
        Intent data = new Intent();
        data.putExtra("address", bean);
        setResult(RESULT_OK, data);
        finish();
    }
}
