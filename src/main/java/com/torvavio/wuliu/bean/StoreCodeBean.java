/*
 * Member code, member name and view id held as public fields.
 */
package com.torvavio.wuliu.bean;

public class StoreCodeBean extends BaseBean {
	public int memberCode;
	public String memberName;
	public int viewId;
}
