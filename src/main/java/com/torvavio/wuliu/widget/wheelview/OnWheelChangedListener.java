package com.torvavio.wuliu.widget.wheelview;

/**
 * Wheel changed listener interface.
 * <p>The onChanged() method is called whenever current wheel positions is changed:
 * <ul>
 * <li> New Wheel position is set
 * <li> Wheel view is scrolled
 * </ul>
 */
public interface OnWheelChangedListener {

	/**
	 * Callback method to be invoked when current item changed
	 * 
	 * @param wheel 当前{@link WheelView}
     * @param oldValue WheelView的上一个position值
     * @param newValue WheelView的当前position值
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
	
}
