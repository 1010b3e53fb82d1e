/*
 * Carries a single unit text string with a plain getter and setter.
 */
package com.torvavio.wuliu.bean;

public class PriceDetailBean extends BaseBean {
	public String unitText;

	public String getUnitText() {
		return unitText;
	}

	public void setUnitText(String unitText) {
		this.unitText = unitText;
	}
}
