/*
 * Wraps one private onwayOrderId int, read and written through its getter and setter.
 */
package com.torvavio.wuliu.bean;

public class WayOrdersBean extends BaseBean {
	private int onwayOrderId;

	public int getOnwayOrderId() {
		return onwayOrderId;
	}

	public void setOnwayOrderId(int onwayOrderId) {
		this.onwayOrderId = onwayOrderId;
	}
}
