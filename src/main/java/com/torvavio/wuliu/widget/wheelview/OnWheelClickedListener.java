package com.torvavio.wuliu.widget.wheelview;

/**
 * WheelView click listener
 */
public interface OnWheelClickedListener {
	
	/**
	 * Callback metnod to be invoked when current item clicked
	 * @param wheel the wheel view
	 * @param itemIndex the index of clicked item
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
