/*
 * A filter popup that shows two lists, vehicle types and vehicle lengths. Both are copied from
 * dataCache when the popup is built, and each is drawn by a CarInfoAdapter that highlights the row
 * at its lastPosition. A click in either list stores the position in that list's adapter. Once
 * both lists have a selection, the chosen ids and labels go to the InfoCallBack and the popup
 * closes; when the type list is hidden, this happens on the first length click. showAsDropDown
 * clears both selections first, so every opening starts with nothing highlighted.
 */
package com.torvavio.wuliu.pop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.SimpleInfoBean;
import com.torvavio.wuliu.tools.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 车辆信息筛选
 */
public class PopupCarInfoFilter extends FilterPopup implements AdapterView.OnItemClickListener {

	private ListView typeLv, lengthLv;
	private CarInfoAdapter typeAdapter, lengthAdapter;
	/**
	 * These are new lists filled from the cache, so inserting or removing a "不限" row changes only
	 * this popup's lists, not the lists held by dataCache.
	 */
	private List<SimpleInfoBean> types = new ArrayList<SimpleInfoBean>(), lengths = new ArrayList<SimpleInfoBean>();
	private InfoCallBack infoCallback;

	public PopupCarInfoFilter(Activity context) {
		super(context);
		setContentView(R.layout.popup_car_info_filter);
		typeLv = (ListView) findById(R.id.sublv);
		lengthLv = (ListView) findById(R.id.lv);
		typeLv.setVisibility(View.VISIBLE);
		setTitle("请选择车型车长");

		types.addAll(dataCache.getCarTypeList());
		lengths.addAll(dataCache.getCarLengthList());
		typeAdapter = new CarInfoAdapter(context, R.layout.item_popup_car_type_filter, R.id.tv_popfilter, types);
		typeLv.setAdapter(typeAdapter);
		typeAdapter.notifyDataSetChanged();
		lengthAdapter = new CarInfoAdapter(context, R.layout.item_popup_car_type_filter, R.id.tv_popfilter, lengths);
		lengthLv.setAdapter(lengthAdapter);
		lengthAdapter.notifyDataSetChanged();

		typeLv.setOnItemClickListener(this);
		lengthLv.setOnItemClickListener(this);
	}

	/**
	 * After this, onItemClick works in length-only mode and reports a length as soon as one is
	 * tapped, with type 0.
	 */
	public void hideType() {
		typeLv.setVisibility(View.GONE);
	}

	/**
	 * 是否需要“不限”选项
	 * 
	 * @param isNeed
	 */
	public PopupCarInfoFilter isNeedTypeDefault(boolean isNeed) {
		// An empty list is left as it is. A first entry with id above 0 is read as "no 不限 row
		// yet", so calling with true twice adds only one row. The adapter is not notified here;
		// the change shows once showAsDropDown notifies it. Returns this so calls can be chained.
		if (Tools.isNotEmpty(types))
			if (isNeed) {
				if (types.get(0).id > 0) {
					types.add(0, new SimpleInfoBean("不限", null, 2));
				}
			} else {
				if (types.get(0).id <= 0) {
					types.remove(0);
				}
			}
		return this;
	}

	/**
	 * 是否需要“不限”选项
	 * 
	 * @param isNeed
	 */
	public PopupCarInfoFilter isNeedLengthDefault(boolean isNeed) {
		// Same rule as isNeedTypeDefault, applied to the length list.
		if (Tools.isNotEmpty(lengths))
			if (isNeed) {
				if (lengths.get(0).id > 0) {
					lengths.add(0, new SimpleInfoBean("不限", null, 2));
				}
			} else {
				if (lengths.get(0).id <= 0) {
					lengths.remove(0);
				}
			}
		return this;
	}

	@Override
	public void showAsDropDown(View anchor) {
		// Resetting to -1 makes the next opening start with no highlighted row and no half-made
		// choice left from before.
		typeAdapter.lastPosition = -1;
		typeAdapter.notifyDataSetChanged();
		lengthAdapter.lastPosition = -1;
		lengthAdapter.notifyDataSetChanged();
		super.showAsDropDown(anchor);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The two lists share this listener, so the parent view decides which adapter records the
		// click.
		if (parent == typeLv) {
			typeAdapter.lastPosition = position;
			typeAdapter.notifyDataSetChanged();
		} else {
			lengthAdapter.lastPosition = position;
			lengthAdapter.notifyDataSetChanged();
		}

		// In length-only mode the length is sent at once, using its toString as the name. The
		// hidden type list gets no clicks, so its lastPosition stays -1 and the combined check
		// below does not fire.
		if (typeLv.getVisibility() == View.GONE) {
			SimpleInfoBean length = lengths.get(lengthAdapter.lastPosition);
			infoCallback.callback(0, length.id, "", length.toString());
			dismiss();
		}

		// Example: tapping type row 2 sets type to 2 while length is still -1, so nothing is sent.
		// Tapping length row 0 next makes both values 0 or more, so the callback fires and the
		// popup closes.
		if (typeAdapter.lastPosition >= 0 && lengthAdapter.lastPosition >= 0) {
			if (infoCallback != null) {
				SimpleInfoBean type = types.get(typeAdapter.lastPosition);
				SimpleInfoBean length = lengths.get(lengthAdapter.lastPosition);
				String typeStr,lengthStr;
				// An id of 0 or less marks the "不限" row, so its label is sent as "不限" rather than
				// its value.
				if(type.id>0){
					typeStr=type.value;
				}else{
					typeStr="不限";
				}
				if(length.id>0){
					lengthStr=length.value;
				}else{
					lengthStr="不限";
				}
				infoCallback.callback(type.id, length.id, typeStr,lengthStr);
				dismiss();
			}
		}

	}

	public void setInfoCallback(InfoCallBack infoCallback) {
		this.infoCallback = infoCallback;
	}


	private class CarInfoAdapter extends ArrayAdapter<SimpleInfoBean> {

		/**
		 * -1 means no row is highlighted; otherwise this is the index in the backing list that
		 * getView colours.
		 */
		private int lastPosition = -1;
		private TextView tv;

		public CarInfoAdapter(Context context, int resource, int textViewResourceId, List<SimpleInfoBean> objects) {
			super(context, resource, textViewResourceId, objects);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The inflated row root is cast straight to TextView, so the item layout's root must
			// be a TextView.
			tv = (TextView) (convertView == null
					? LayoutInflater.from(context).inflate(R.layout.item_popup_car_type_filter, parent, false)
					: convertView);
			// Both colours are set every time because recycled row views keep their old colour.
			if (position == lastPosition) {
				tv.setTextColor(Color.parseColor("#fc6a2e"));
			} else {
				tv.setTextColor(Color.parseColor("#000000"));
			}
			tv.setText(getItem(position).value);

			return tv;
		}

	}

	public interface InfoCallBack {
		/**
		 * type and length are the chosen rows' ids. The names are "不限" for rows with id 0 or less,
		 * and in length-only mode type is 0 and typeName is empty.
		 */
		public void callback(int type, int length, String typeName, String lengthName);
	}
}
