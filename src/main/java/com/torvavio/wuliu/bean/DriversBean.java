/*
 * Driver record linking a user id to contact, avatar and location.
 */
package com.torvavio.wuliu.bean;

public class DriversBean extends BaseBean {
	public int userId;
    public int isFree;
	public String mobile;
	public String name;
	public ImageBean avatar;
	public LocationBean location;
}
