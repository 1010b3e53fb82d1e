/*
 * Describes one vehicle, with its type and length stored as SimpleInfoBean, plus load, volume and
 * plate numbers. The getters wrap these values in Chinese display labels.
 */
package com.torvavio.wuliu.bean;

public class CarBean extends BaseBean {
	public int userId;
	public SimpleInfoBean type;
	public SimpleInfoBean length;
	public double load;
	public double volume;
	public String number;
	public String trailerNumber;
	public ImageBean headImage;
	public ImageBean trailerImage;
	public ImageBean drivingLicenseImage;

	public int isMine;
	/**
	 * 是否有保险
	 */
	public int isInsurance;
	/**
	 * 是否已上车辆GPS
	 */
	public int isGPS;

	public CarBean() {
	}

	/**
	 * Unlike getLength and getType, this reads length.value and type.value directly, so both must
	 * be non-null here.
	 */
	public String getCarInfo() {
		return length.value + "米 " + type.value;
	}

	public String getVolume() {
		return "载货空间: " + volume + "方";
	}

	/**
	 * A missing length shows as 0 metres instead of throwing.
	 */
	public String getLength() {
		if (length == null) {
			return "车长: " + 0 + "米";
		}
		return "车长: " + length.value + "米";
	}

	public String getLengthWithNoFormat() {
		if (length == null) {
			return "0";
		}
		return length.value;
	}

	public String getType() {
		return type == null ? "" : type.value;
	}

	public String getLoad() {
		return "载货重量: " + load + "吨";
	}
}
