/*
 * User profile: name, mobile, company, id number, location, avatar and consignee company.
 */
package com.torvavio.wuliu.bean;

public class UserInfoBean extends BaseBean {
	public String name;
	public String mobile;
	public String companyName;
	public String company;
	public String idNumber;
	public LocationBean location;
	public ImageBean avatar;
	public ConsigneeCompany consigneeCompany;
}
