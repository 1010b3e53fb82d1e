/*
 * Describes one binding from a bean to a row view. resId is the target view, either value (a field
 * name) or method (a method name) supplies the data, and type selects a ValueFix conversion.
 * Subclasses can override fix to change the value for each row.
 */
package net.duohuo.dhroid.adapter;

import android.view.View;

public class ValueMap {

	private int resId;

	private String value;

	private String method;

	/**
	 * Defaults to 0 when no type is given to the constructor.
	 */
	private int type;

	public ValueMap() {
		super();
	}

	public ValueMap(String value) {
		super();
		this.value = value;
	}

	public ValueMap(int resId) {
		super();
		this.resId = resId;
	}

	public ValueMap(int resId, String method) {
		super();
		this.resId = resId;
		this.method = method;
	}

	public ValueMap(int resId, String method, int type) {
		super();
		this.resId = resId;
		this.method = method;
		this.type = type;
	}

	public ValueMap(String value, int resId) {
		super();
		this.value = value;
		this.resId = resId;
	}

	public ValueMap(String value, int resId, int type) {
		super();
		this.value = value;
		this.resId = resId;
		this.type = type;
	}

	/**
	 * Returns the value unchanged; SNetAdapter.bindView calls it when no fixer conversion applies.
	 */
	public Object fix(ViewHolder viewHolder,View itemV,int position,Object value) {
		return value;

	}
	
	public String getValue() {
		return value;
	}

	public String getMethod() {
		return method;
	}

	public int getType() {
		return type;
	}

	public int getResId() {
		return resId;
	}
		
}
