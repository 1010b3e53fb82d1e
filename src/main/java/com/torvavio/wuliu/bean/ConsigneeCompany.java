/*
 * Plain serializable record of a company's name, address name and full address.
 */
package com.torvavio.wuliu.bean;

import java.io.Serializable;

public class ConsigneeCompany implements Serializable {
	public String name;// 公司名
    public String address_name;// 公司地址名
    public String fullAddressName;  // 公司详细地址
}
