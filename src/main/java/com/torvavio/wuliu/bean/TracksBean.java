/*
 * Track record holding a transit list, order, images, status and text, plus a helper that formats
 * a time suffix.
 */
package com.torvavio.wuliu.bean;

import com.torvavio.wuliu.tools.Tools;

import java.util.List;

public class TracksBean extends BaseBean {
	public List<TransListBean> transList;
	public String remark;
	public OrderBean orderBean;
	public List<ImageBean> receiptImages; //回执图片
	public List<ImageBean> remarkImages;
	public int type;
	public int orderStatus; //	运单状态
	public String title;
	public String systemRemark;
	public String createTime;


	public String getTitle() {
		return title;
	}

	/**
	 * Prefers systemRemark: "A" with createTime "B" gives " (A B)", createTime "B" alone gives "
	 * (B)", and neither gives "".
	 */
	public String getCreateTime(){
		if(Tools.isNotEmpty(systemRemark)) {
			return " (" + systemRemark + " " + createTime + ")";
		}else if(Tools.isNotEmpty(createTime)) {
			return " (" + createTime + ")";
		}
		return "";
	}
}
