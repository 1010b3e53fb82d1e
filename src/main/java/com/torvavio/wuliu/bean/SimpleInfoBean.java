/*
 * Id, name, value and type record for the freight_info entity, with constants marked NoColumn;
 * toString returns the name.
 */
package com.torvavio.wuliu.bean;

import net.duohuo.dhroid.db.ann.Entity;
import net.duohuo.dhroid.db.ann.NoColumn;

/**
 * Description: 简单 省市区或者车长车型
 */
@Entity(table = "freight_info")
public class SimpleInfoBean extends BaseBean {
	@NoColumn
	public static final int TYPE_CAR_LENGTH = 1;
	@NoColumn
	public static final int TYPE_CAR_TYPE = 2;
	@NoColumn
	public static final int DEFAULT_ID = 0;

	public int type; //类型
	public String name;
	@NoColumn
	public String value;

	public SimpleInfoBean() {
	}

	public SimpleInfoBean(int id, String name, String value, int type) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.type = type;
	}

	/**
	 * Sets id to DEFAULT_ID, which is 0.
	 */
	public SimpleInfoBean(String name, String value, int type) {
		this.id = DEFAULT_ID;
		this.name = name;
		this.value = value;
		this.type = type;
	}

	/**
	 * Copies id into type and name into value, so id 2 gives type 2, equal to TYPE_CAR_TYPE.
	 */
	public SimpleInfoBean(int id, String name) {
		this.id = id;
		this.type = id;
		this.name = name;
		this.value = name;
	}

	@Override
	public String toString() {
		// Returns name in every case.
		return type == TYPE_CAR_LENGTH && id > 0  ? name : name;
	}
}
