/*
 * A date filter popup. Its list has "历史运单" followed by today, tomorrow and the next 29 days, 32
 * rows in all, built once in the constructor from the device calendar. selectedId holds the tapped
 * row's position, and the adapter reads it to draw that row in orange with a check image. A row
 * click reports its position, a short label and its value through callCallback at once. Commit
 * only closes the popup, while clear resets selectedId, empties dataCache.cacheCity and calls
 * onClearParams.
 */
package com.torvavio.wuliu.pop;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.SimpleInfoBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期选择弹窗
 */
public class PopupDateFilter extends FilterPopup implements AdapterView.OnItemClickListener, View.OnClickListener {
	private DateFilterAdapter adapter;
	private ListView mListView;
	private ArrayList<SimpleInfoBean> dates;
	/**
	 * -1 means nothing is chosen. Otherwise it is an index into dates, which the adapter compares
	 * with each row position.
	 */
	public int selectedId=-1;
	
	public PopupDateFilter(Activity context) {
		super(context);
		hideTitle();
		setContentView(R.layout.popup_date_filter);
		dates=getDateList();
		
		adapter=new DateFilterAdapter(dates);
		mListView=(ListView)findById(R.id.lv);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		adapter.notifyDataSetChanged();
		findById(R.id.clear).setOnClickListener(this);
		findById(R.id.commit).setOnClickListener(this);
	}
	
	/**
	 * Redraws only when a row is chosen, so the highlight follows selectedId when the popup opens
	 * again.
	 */
	public void setHistory(){
		if(selectedId!=-1){
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void showAsDropDown(View anchor) {
		super.showAsDropDown(anchor);
		setHistory();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			dismiss();
			break;
		case R.id.clear:
			// Clearing also empties the city cache shared through dataCache, not only the date
			// choice.
			selectedId=-1;
			if (dataCache.cacheCity != null)
				dataCache.cacheCity.clear();
			onClearParams();
			break;
		default:
			break;
		}
	}

	private class DateFilterAdapter extends BaseAdapter {
		private ArrayList<SimpleInfoBean> items;
		private TextView tv;
		private ImageView image;
		private SimpleInfoBean item;

		public DateFilterAdapter(ArrayList<SimpleInfoBean> items){
			this.items=items;
		}
		public int getCount() {
			return items.size();
		}

		public SimpleInfoBean getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_popup_date_filter, parent, false);
			}
			tv = (TextView) convertView.findViewById(R.id.tv_popfilter);
			image = (ImageView) convertView.findViewById(R.id.image_popfilter);
			item = getItem(position);
			if (selectedId == position) {
				tv.setTextColor(Color.parseColor("#ff9a00"));
				image.setVisibility(View.VISIBLE);
			} else {
				tv.setTextColor(Color.parseColor("#000000"));
				image.setVisibility(View.GONE);
			}
			tv.setText(item.toString());
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedId=position;
		SimpleInfoBean bean = adapter.getItem(position);
		String text;
		// Row 0 gets a fixed label. For other rows the label is cut from the name, from just after
		// 年 up to and including 日, which leaves the month and day of the yyyy年MM月dd日 E text.
		switch (position) {
		case 0:
			text = "历史运单";
			break;
		default:
				text = bean.name;
				text = text.substring(text.indexOf("年") + 1, text.indexOf("日") + 1);
			break;
		}
		// The value passed on is "-1" for the history row and a yyyy-MM-dd string for each date
		// row.
		callCallback(position, text, bean.value);
	}
	
	/**
	 * Calendar.add rolls over month and year ends, so the 31 date rows always run in order from
	 * today.
	 */
	public ArrayList<SimpleInfoBean> getDateList(){
		Calendar c = Calendar.getInstance();
		ArrayList<SimpleInfoBean> dateList=new ArrayList<SimpleInfoBean>();
		SimpleInfoBean bean=new SimpleInfoBean(0, "历史运单", "-1", 0);
		dateList.add(bean);
		// Locale.CHINA makes the E pattern print the weekday in Chinese after the date.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 E", Locale.CHINA);
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		dateList.add(new SimpleInfoBean(0, "今天 " + sdf.format(c.getTime()), sdf2.format(c.getTime()), 0));
		c.add(Calendar.DATE, 1);
		dateList.add(new SimpleInfoBean(0, "明天 " + sdf.format(c.getTime()), sdf2.format(c.getTime()), 0));
		for (int i = 0; i < 29; i++) {
			c.add(Calendar.DATE, 1);
			dateList.add(new SimpleInfoBean(0, sdf.format(c.getTime()), sdf2.format(c.getTime()), 0));
		}
		return dateList;
	}
}
