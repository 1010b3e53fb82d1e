/*
 * Maps each index to a consecutive integer and shows it as a centred single-line TextView with an
 * optional suffix. Changing the suffix notifies the observers through the DataSetObservable, so a
 * wheel bound to this adapter rebuilds its rows.
 */
package com.torvavio.wuliu.widget.wheelview.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 数字滚轮适配器：第 index 项的值为 min + index；条目显示“数字+单位”，getItemText 只返回数字。
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private Context context;
	private int minValue;
	private int maxValue;
	private String label = "";
	private DataSetObservable observable = new DataSetObservable();

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * 设置显示在数字后面的单位，如“年”
	 */
	public void setLabel(String label) {
		this.label = label;
		observable.notifyChanged();
	}

	public CharSequence getItemText(int index) {
		return Integer.toString(minValue + index);
	}

	@Override
	public int getItemsCount() {
		// The range is inclusive: min 1990 and max 2000 give 11 items, and index 10 shows 2000.
		return maxValue - minValue + 1;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView tv = getTextView(convertView);
		tv.setText(getItemText(index) + label);
		return tv;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView tv = getTextView(convertView);
		// The blank row is built the same way as a real row, with the same text size and padding.
		tv.setText("");
		return tv;
	}

	private TextView getTextView(View convertView) {
		// A passed-in TextView is reused. Null or any other view gets a new TextView styled below.
		if (convertView instanceof TextView) {
			return (TextView) convertView;
		}
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine();
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setTextColor(0xFF333333);
		// Converts 6 dp to pixels for the current screen density and applies it as top and bottom
		// padding.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				context.getResources().getDisplayMetrics());
		tv.setPadding(0, padding, 0, padding);
		return tv;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
