/*
 * Region entry with pinyin and a nested child list; toString gives the name.
 */
package com.torvavio.wuliu.bean;

import java.util.List;

public class RegionFilterBean extends SimpleInfoBean {
	public String pinyin;
	public List<RegionFilterBean> list;

	@Override
	public String toString() {
		return name;
	}

}
