/*
 * Holds a place as region ids and names, a free address, coordinates and a position time, and
 * turns them into display text. getFullAddress and getShortAddress fall back to getAddress, which
 * prefers shortAddress, then the joined region names, then address. getDetailAddress merges the
 * region prefix with address without repeating a part. setId and setIds derive all region ids from
 * one numeric code by integer division.
 */
package com.torvavio.wuliu.bean;

import com.amap.api.services.core.LatLonPoint;
import com.torvavio.wuliu.tools.Tools;

import java.io.Serializable;

public class LocationBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public int provinceId;
	public int cityId;
	public int countyId;
	public int countryId;
	public String address;
	public String provinceName;
	public String cityName;
	public String countyName;
	public String countryName;
	public double latitude = 0;
	public double longitude = 0;
	public String shortAddress;
	public String fullAddress;
	public String positionTime;

    /**
     * positionTime must be non-null. If it is longer than 16 characters, this keeps indexes 5 to
     * 15, dropping the first five characters and everything from index 16 on. Shorter values come
     * back unchanged.
     */
    public String getShortPositionTime() {
        if (positionTime.length() > 16) {
            return positionTime.substring(5, 16);
        }
        return positionTime;
    }

    public String getFullTimePositionTime() {
        return positionTime;
    }

	public LocationBean() {
	}
	public LocationBean(int provinceId, int cityId, int countyId,
			int countryId, String shortAddress) {
		this.provinceId = provinceId;
		this.cityId = cityId;
		this.countyId = countyId;
		this.countryId = countryId;
		this.shortAddress = shortAddress;
	}

	public void setLatLonPoint(LatLonPoint latLonPoint) {
		this.latitude = latLonPoint.getLatitude();
		this.longitude = latLonPoint.getLongitude();
	}
	/**
	 * True while either coordinate is still at its default of 0.
	 */
	public boolean isLatLonPoint() {
		return latitude == 0 || longitude == 0;
	}

	public String getFullAddress() {
		if (Tools.isNotEmpty(fullAddress)) {
			return fullAddress;
		} else {
			return getAddress();
		}
	}
	public String getShortAddress() {
		if (Tools.isNotEmpty(shortAddress)) {
			return shortAddress;
		}else {
			return getAddress();
		}
	}

	public void setShortAddress(String shortAddress) {
		this.shortAddress = shortAddress;
	}


	/**
	 * 获取显示地址
	 */
	public String getAddress() {
		// The names are joined with no separator; for example 广东省 and 广州市 give 广东省广州市. The failure
		// text is returned only when the names and address are all empty.
		String mAddress = "";
		if (Tools.isNotEmpty(shortAddress)) {
			mAddress = shortAddress;
		} else {
			if (Tools.isNotEmpty(provinceName)) {
				mAddress += provinceName;
			}
			if (Tools.isNotEmpty(cityName)) {
				mAddress += cityName;
			}
			if (Tools.isNotEmpty(countyName)) {
				mAddress += countyName;
			}
			if (Tools.isNotEmpty(countryName)) {
				mAddress += countryName;
			}
			if (!Tools.isNotEmpty(mAddress)) {
				if (Tools.isNotEmpty(address)) {
					mAddress = address;
				} else {
					mAddress = "位置信息获取失败";
				}
			}
		}
		return mAddress;
	}

	/**
	 * 获取显示具体地址
	 */
	public String getDetailAddress() {
		// Writes the empty string back into the field, so after this call address is never null.
		if (address == null) {
			address = "";
		}
		String mAddress = "";
		// If address already contains shortAddress, address alone is returned so the place is not
		// printed twice. Otherwise shortAddress is put in front of it.
		if (Tools.isNotEmpty(shortAddress)) {
			mAddress = shortAddress;
			if (address.contains(shortAddress)) {
				return address;
			}
		} else {
			// Names are prepended in order until one is found at the start of address, which is
			// then returned unchanged. For example, with province 广东省, city 广州市 and address
			// 广州市天河路, the province is not a prefix but the city is, so the result is 广州市天河路
			// without the province.
			if (Tools.isNotEmpty(provinceName)) {
				if (address.startsWith(provinceName)) {
					return address;
				} else {
					mAddress += provinceName;
				}
			}
			if (Tools.isNotEmpty(cityName)) {
				if (address.startsWith(cityName)) {
					return address;
				} else {
					mAddress += cityName;
				}
			}
			if (Tools.isNotEmpty(countyName)) {
				if (address.startsWith(countyName)) {
					return address;
				} else {
					mAddress += countyName;
				}
			}
			if (Tools.isNotEmpty(countryName)) {
				if (address.startsWith(countryName)) {
					return address;
				} else {
					mAddress += countryName;
				}
			}
		}
		mAddress += address;
		if (Tools.isNotEmpty(mAddress)) {
			return mAddress;
		} else {
			return "位置信息获取失败";
		}
	}

	/**
	 * Treats id as a 6-digit county code and truncates it with integer division: 440106 gives
	 * province 440000, city 440100 and county 440106. countryId is left as it was.
	 */
	public void setId(int id) {
		this.provinceId = id / 10000 * 10000;
		this.cityId = id / 100 * 100;
		this.countyId = id;
	}
	public void setIds(int id) {
		this.countryId = id;
		// Takes a 9-digit township code, whose first 6 digits are the county. For example,
		// 440106001 gives county 440106.
		this.countyId = id / 1000;
		// City and province come from the county code in the same way as setId, so 440106 gives
		// 440100 and 440000.
		this.cityId = countyId / 100 * 100;
		this.provinceId = countyId / 10000 * 10000;
	}

    /**
     * Stricter than isLatLonPoint: both coordinates must be positive, so any zero or negative
     * value reports false.
     */
    public boolean isCanLocate() {
        return (latitude > 0 && longitude > 0);
    }
}
