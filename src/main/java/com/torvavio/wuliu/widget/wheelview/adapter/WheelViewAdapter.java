package com.torvavio.wuliu.widget.wheelview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter interface for wheel view.
 */
public interface WheelViewAdapter {

	/**
	 * 获取数据数量
	 */
	int getItemsCount();

	/**
	 * 获取item View
	 */
	View getItem(int index, View convertView, ViewGroup parent);

	/**
	 * 获取用于展示当数据为0的View
	 */
	View getEmptyItem(View convertView, ViewGroup parent);

	/**
	 * 注册一个观察者
	 * @param observer the observer to register
	 */
	void registerDataSetObserver(DataSetObserver observer);
	
	/**
	 * 反注册一个观察者
	 * @param observer the observer to unregister
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
}
