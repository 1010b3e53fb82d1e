/*
 * Date-time parts stored as strings and joined by toString into year-MM-dd HH:mm.
 */
package com.torvavio.wuliu.bean;

public class TimeBean extends BaseBean {
	public String year;
	public String month;
	public String day;
	public String hour;
	public String min;

	@Override
	public String toString() {
		return year + "-" + twoDigits(month) + "-" + twoDigits(day) + " " + twoDigits(hour) + ":" + twoDigits(min);
	}

	/**
	 * Pads one-character values with a leading zero: "3" becomes "03", and "12" is unchanged.
	 */
	public String twoDigits(String time){
		return time.length()<2?"0"+time:time;
	}
}
