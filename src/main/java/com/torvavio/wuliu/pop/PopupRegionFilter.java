/*
 * Shows a drop-down of cascading region lists: provinces in lv, cities in subLv and districts in
 * subSubLv, each backed by a RegionFilterAdapter that marks one row by id. Tapping a row that has
 * a child list fills the next list; tapping a leaf reports the choice through callRegionCallback
 * and saveCacheCity, which also pushes it into dataCache.cacheCity. That cache feeds a row of
 * history buttons, rebuilt on each showAsDropDown. setToCurrRegion walks the same lists to select
 * dataCache's current province, city and district without any taps.
 */
package com.torvavio.wuliu.pop;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.RegionFilterBean;

import java.util.ArrayList;
import java.util.List;

public class PopupRegionFilter extends FilterPopup implements View.OnClickListener {

	private ListView subLv4;
	private RegionFilterAdapter sublv4Adapter;
	private ListView subSubLv;
	private RegionFilterAdapter subSubAdapter;
	private ListView subLv;
	private RegionFilterAdapter subAdapter;
	private ListView lv;
	private RegionFilterAdapter adapter;

	/**
	 * Row index of the last chosen province, restored by show so the province list scrolls back to
	 * it.
	 */
	private int lastSelection;

	private boolean isNeedAllCitySelection = false; // 是否保留二级列表的“全省”选项

	private RegionFilterCallback regionCallback;

	/**
	 * Caps both the history list in dataCache.cacheCity and the cacheView array that holds the
	 * history buttons.
	 */
	private final static int cacheViewCount = 10;

	public PopupRegionFilter(Activity context) {
		super(context);
		setContentView(R.layout.popup_region_filter);
		hideTitle();

		sublv4Adapter = new RegionFilterAdapter(new ArrayList<RegionFilterBean>());
		subLv4 = (ListView) findById(R.id.sublv4);
		subLv4.setVisibility(View.VISIBLE);
		subLv4.setAdapter(sublv4Adapter);
		
		subSubAdapter = new RegionFilterAdapter(new ArrayList<RegionFilterBean>());
		subSubLv = (ListView) findById(R.id.subsublv);
		subSubLv.setVisibility(View.VISIBLE);
		subSubLv.setAdapter(subSubAdapter);

		subAdapter = new RegionFilterAdapter(new ArrayList<RegionFilterBean>());
		subLv = (ListView) findById(R.id.sublv);
		subLv.setVisibility(View.VISIBLE);
		subLv.setAdapter(subAdapter);

		adapter = new RegionFilterAdapter(new ArrayList<RegionFilterBean>());
		lv = (ListView) findById(R.id.lv);
		lv.setAdapter(adapter);
		// Provinces come from dataCache once, at construction; setItems ignores a null or empty
		// list and leaves the province list empty.
		setItems(dataCache.getRegions());

		findById(R.id.clear).setOnClickListener(this);
		findById(R.id.commit).setOnClickListener(this);
	}

	/**
	 * Remembers the buttons added last time so setHistory can remove them before adding new ones.
	 */
	private TextView[] cacheView = new TextView[cacheViewCount];

	/**
	 * 设置历史遍历View
	 */
	private void setHistory(final List<RegionFilterBean> cacheCity) {
		if (cacheCity != null && cacheCity.size() > 0) {
			findById(R.id.historySV).setVisibility(View.VISIBLE);
			findById(R.id.historyLine).setVisibility(View.VISIBLE);
		} else {
			findById(R.id.historySV).setVisibility(View.GONE);
			findById(R.id.historyLine).setVisibility(View.GONE);
			return;
		}
		LinearLayout historyLayout = (LinearLayout) findById(R.id.historyLayout);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Drops the buttons from the previous call before the fresh set is added.
		for (int j = 0; j < cacheView.length; j++) {
			historyLayout.removeView(cacheView[j]);
		}
		for (int i = 0; i < cacheCity.size(); i++) {
			Button view = (Button) inflater.inflate(R.layout.popup_item_region_history, null);
			// Index i must stay below cacheViewCount; saveCacheCity trims the cache to that size.
			cacheView[i] = view;
			view.setText(cacheCity.get(i).value);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 20, 0);
			view.setLayoutParams(layoutParams);
			final int finalI = i;
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A history tap reports the saved entry through the inherited callCallback
					// without touching the lists.
					callCallback(cacheCity.get(finalI).id, cacheCity.get(finalI).value, cacheCity.get(finalI).name);
					
				}
				
			});
			historyLayout.addView(view);
		}
	}

	@Override
	public void showAsDropDown(View anchor) {
		super.showAsDropDown(anchor);
		// History is rebuilt on every show so that entries saved since the last one appear.
		setHistory(dataCache.cacheCity);
	}

	private boolean isSubListNotEmpty(RegionFilterBean parentItem) {
		return parentItem.list != null && parentItem.list.size() > 0;
	}

	private void setItems(List<RegionFilterBean> items) {
		if (items != null && items.size() > 0) {
			adapter.clearThenAddAll(items);
		}
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
		lv.setSelection(lastSelection);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			dismiss();
			break;
		case R.id.clear:
			// Clear resets every list's mark, empties the history cache and the three lower lists,
			// then lets the parent class reset its parameters through onClearParams; the province
			// list itself is kept.
			adapter.setSelectId(-1);
			subAdapter.setSelectId(-1);
			subSubAdapter.setSelectId(-1);
			sublv4Adapter.setSelectId(-1);
			if (dataCache.cacheCity != null) {
				dataCache.cacheCity.clear();
			}
			subAdapter.getItems().clear();
			subSubAdapter.getItems().clear();
			sublv4Adapter.getItems().clear();
			onClearParams();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 按名称查找省或市，返回“名称到id”，找不到时返回null
	 */
	public String getFromCity(String from){
		if (adapter.items == null || adapter.items.size() == 0) {
			return null;
		}
		if (adapter != null) {
			for(int province=0; province<adapter.getCount(); province++){
				if(adapter.getItem(province).name.contains(from)){
					return adapter.getItem(province).name + "到" + adapter.getItem(province).id;
				}
				if (subAdapter != null) {
					RegionFilterBean bean = adapter.getItem(province);
					if (bean.list != null) {
						for (int city = 0; city < bean.list.size(); city++) {
							if (bean.list.get(city).name.contains(from)) {
								return bean.list.get(city).name + "到" + bean.list.get(city).id;
							}
						}
					}
				}
			}
		}
		return null;
	}

	public void saveCacheCity(int id, String textToShow, String value) {
		RegionFilterBean bean = new RegionFilterBean();
		bean.id = id;
		bean.name = textToShow;
		bean.value = value;
		boolean isAdd = false;
		// An id already in the cache is not added again, so a repeated choice keeps its old place.
		for (RegionFilterBean temp : dataCache.cacheCity) {
			if (temp.id == id) {
				isAdd = true;
			}
		}

		if (!isAdd)
			dataCache.cacheCity.add(0, bean);
		// At most one entry is added per call, so removing index cacheViewCount once keeps the
		// list at ten.
		if (dataCache.cacheCity.size() > cacheViewCount) {
			dataCache.cacheCity.remove(cacheViewCount);
		}
		// Runs even when the id was already cached.
		callCallback(bean.id, bean.value, bean.name);
	}

	/**
	 * Finds the province with dataCache.currProvinceId, marks it and scrolls to it, and stops
	 * there if it has no city list. Otherwise it fills the city list and, unless isStopOnProvince
	 * is set, goes on to the city with currCityId and then the district with currDistrictId. The
	 * deepest level reached is reported through callCallback only when isCallback is true; when an
	 * id matches nothing, nothing is reported.
	 */
	public void setToCurrRegion(boolean isStopOnProvince, boolean isCallback) {
		if (adapter.items == null || adapter.items.size() == 0) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			RegionFilterBean province = adapter.getItem(i);
			if (province.id == dataCache.currProvinceId) {
				adapter.selectId = province.id;
				adapter.notifyDataSetChanged();
				lv.setSelection(i);
				lastSelection = i;
				if(province.list == null){
					if(isCallback)
						callCallback(province.id, province.value, province.name);
					return;
				}
				setCity(province.list);
				if (isStopOnProvince) {
					if(isCallback){
						// Marks the first row of the freshly filled city list.
						subAdapter.selectId = subAdapter.getItem(0).id;
						callCallback(province.id, province.value, province.name);
					}
					return;
				}
				for (int j = 0; j < subAdapter.getCount(); j++) {
					RegionFilterBean city = subAdapter.getItem(j);
					if (city.id == dataCache.currCityId) {
						subAdapter.notifyDataSetChanged();
						subLv.setSelection(j);
						if(city.list == null){
							if(isCallback){
								subAdapter.selectId = city.id;
								callCallback(city.id, city.value, city.name);
							}
							return;
						}
						subAdapter.selectId = city.id;
						subSubAdapter.clearThenAddAll(city.list);
						for(int k=0; k<subSubAdapter.getCount(); k++){
							RegionFilterBean district = subSubAdapter.getItem(k);
							if (district.id == dataCache.currDistrictId) {
								subSubAdapter.notifyDataSetChanged();
								subSubLv.setSelection(k);
								if(isCallback){
									subSubAdapter.selectId = district.id;
									callCallback(district.id, district.value, district.name);
								}
								return;
							}
						}
						
						
					}
				}
			}
		}
	}

	/**
	 * Holds one level's rows; selectId marks the chosen row by bean id, -1 for none, and position
	 * records where that row was last drawn.
	 */
	private class RegionFilterAdapter extends BaseAdapter {

		private int selectId = -1;
		private int position = 0;
		private List<RegionFilterBean> items;

		public RegionFilterAdapter(List<RegionFilterBean> items) {
			this.items = items;
		}

		public int getSelectId() {
			return selectId;
		}

		public void setSelectId(int selectId) {
			this.selectId = selectId;
		}

		public List<RegionFilterBean> getItems() {
			return items;
		}

		public void setItems(List<RegionFilterBean> items) {
			this.items = items;
		}
		

		private TextView tv;
		private ImageView image;
		private RegionFilterBean item;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.item_popup_region_filter, parent,false);
			}
			tv = (TextView) convertView.findViewById(R.id.tv_popfilter);
			image = (ImageView) convertView.findViewById(R.id.image_popfilter);
			item = getItem(position);
			if (selectId == item.id) {
				// The district list's first row relies on this recorded position to find the
				// chosen city.
				this.position = position;
				tv.setTextColor(Color.parseColor("#ff9a00"));
				image.setVisibility(View.VISIBLE);
			} else {
				tv.setTextColor(Color.parseColor("#000000"));
				image.setVisibility(View.GONE);
			}
			tv.setText(item.toString());
			// A new listener per bind carries the parent, which tells the click handler which
			// level was tapped.
			convertView.setOnClickListener(new RowClickListener(parent, position));
			return convertView;
		}

		private class RowClickListener implements View.OnClickListener {
			private ViewGroup parent;
			private int position;

			public RowClickListener(ViewGroup parent, int position) {
				this.parent = parent;
				this.position = position;
			}

			@Override
			public void onClick(View view) {
				selectId = getItem(position).id;
				notifyDataSetChanged();
				// A province tap fills the city list when the province has cities, and otherwise
				// reports the province as final; either way the district list is emptied.
				if (parent == lv) {
					lastSelection = position;
					RegionFilterBean bean = adapter.getItem(position);
					if (isSubListNotEmpty(bean)){
						setCity(bean.list);
						subLv.setSelection(0);
					}
					else{
						callRegionCallback(bean.value, bean.id, 0, 0);
						saveCacheCity(bean.id, bean.value, bean.name);
					}
						
					subSubAdapter.clear();
					subSubAdapter.notifyDataSetChanged();
				} else if (parent == subLv) {
					RegionFilterBean bean = subAdapter.getItem(position);
					if (isSubListNotEmpty(bean)){
						subSubAdapter.clearThenAddAll(bean.list);
						subSubLv.setSelection(0);
					}else {
						subSubAdapter.clear();
						subSubAdapter.notifyDataSetChanged();
						// A city id is reduced to its province by dropping the last four digits:
						// 110100 / 10000 * 10000 gives 110000.
						callRegionCallback(bean.value, bean.id / 10000 * 10000,
								bean.id, 0);
						saveCacheCity(bean.id, bean.value, bean.name);
					}
				} else{
					RegionFilterBean bean = null;
					// Row 0 of the district list stands for the whole city chosen above, so its
					// bean is read from subAdapter's recorded position.
					if(position == 0)
						bean = subAdapter.getItem(subAdapter.position);
					else
						bean = subSubAdapter.getItem(position);
					// Example: district 110105 gives province 110000 and city 110100; for the
					// row-0 city bean 110100, city and district both equal 110100, and
					// callRegionCallback then zeroes the district.
					callRegionCallback(bean.value, bean.id / 10000 * 10000,
							bean.id / 100 * 100, bean.id);
					saveCacheCity(bean.id, bean.value, bean.name);
				}
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public RegionFilterBean getItem(int position) {
			int i;
			// Positions past the end map to the last row instead of throwing.
			if (position >= items.size()) {
				i = items.size() - 1;
			} else {
				i = position;
			}

			return items.get(i);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void clear() {
			selectId = -1;
			items.clear();
		}

		/**
		 * Copies the rows into the adapter's own list, so later adds or removes on the caller's
		 * list do not reach the adapter.
		 */
		public void clearThenAddAll(List<RegionFilterBean> items) {
			clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}

	}

	public interface RegionFilterCallback {
		public void onCallback(String value, int provinceId, int cityId,
				int districtId);
	}

	public void setRegionCallback(RegionFilterCallback regionCallback) {
		this.regionCallback = regionCallback;
	}

	private void callRegionCallback(String value, int provinceId, int cityId,
			int districtId) {
		if (regionCallback != null) {
			// Equal ids mark a whole-province or whole-city pick, so the finer ids are zeroed:
			// 110000, 110000, 110000 becomes 110000, 0, 0, and 110000, 110100, 110100 becomes
			// 110000, 110100, 0.
			if (provinceId == cityId) {
				cityId = 0;
				districtId = 0;
			} else if (cityId == districtId) {
				districtId = 0;
			}
			regionCallback.onCallback(value, provinceId, cityId, districtId);
		}
	}

	

	public void setNeedAllCitySelection(boolean isNeedAllCity) {
		this.isNeedAllCitySelection = isNeedAllCity;
	}

	public void setCity(List<RegionFilterBean> cityList) {
		// Unless the 全省 option is wanted, a leading entry named 全省 is dropped from a copy, which
		// leaves the province bean's own list intact; a list of one or no entries is used as it
		// is.
		if(isNeedAllCitySelection || cityList.size() <= 1)
			subAdapter.clearThenAddAll(cityList);
		else{
			List<RegionFilterBean> tempList = new ArrayList<RegionFilterBean>(cityList);
			if(tempList.get(0).name.equals("全省"))
				tempList.remove(0);
			subAdapter.clearThenAddAll(tempList);
		}

	}

}
