/*
 * Warehouse entry with view id, address and name as public fields.
 */
package com.torvavio.wuliu.bean;

public class StoreBean extends BaseBean {
	public int viewId;
	public String warehouseAddr;
	public String warehouseName;
}
