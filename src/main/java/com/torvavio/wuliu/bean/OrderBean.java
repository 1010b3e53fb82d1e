/*
 * Holds one order as the app receives it: the route endpoints as LocationBean, the parties as
 * UserInfoBean, the price, car and extra-fee lines, and status flags kept as ints. Most members
 * are plain accessors. A few getters substitute an empty CarBean, PriceBean or list when the field
 * is null. Several text getters build display strings by reading fromLocation, toLocation and
 * price directly, so those fields must be filled before the getters are called. OfferBean reaches
 * the route through getFrom and getTo here.
 */
package com.torvavio.wuliu.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单Bean
 */
public class OrderBean extends BaseBean {

    public String orderNumber;// 最终的订单号
    public int viewId;//订单号用
    public int inStoreId;//入仓id
    public int outStoreId;//出仓id
    public int consigneeId;
    public int pickupContactId;
    /**
     * Times and weight text are kept as strings and are shown as received, without parsing.
     */
    public String goTime, toTime, goodsWeight, goodsName, remark;
    public LocationBean fromLocation, toLocation;
    /**
     * The consignee field is also exposed through getConsignor and setConsignor.
     */
    public UserInfoBean driver, goodsOwner, consignee, company, pickupContact;
    public PriceBean price;
    public CarBean car;// 司机专用
    public int isUnusual;//0---正常，1---异常
    public List<PriceExtra> priceExtra;// 费用说明 货主专用
    public double priceExtraTotal;// 费用说明 货主专用
    public int status;
    /**
     * 总重量
     */
    public double weight;
    /**
     * 单据重量
     */
    public double actuallWeight;
    /**
     * 是否需要完成确认
     */
    public int needVerifyCode;
    /**
     * 收货地址
     */
    public String receiveAddress;
    /**
     * 提货地址
     */
    public String takeAddress;
    public int isOnway;
    public int needOwnerComfirmPrice;

    public String getTakeAddress() {
        return takeAddress;
    }

    public void setTakeAddress(String takeAddress) {
        this.takeAddress = takeAddress;
    }

    public String getReceiveAddress() {
        return receiveAddress;
    }

    public void setReceiveAddress(String receiveAddress) {
        this.receiveAddress = receiveAddress;
    }

    public int getInStoreId() {
        return inStoreId;
    }

    public void setInStoreId(int inStoreId) {
        this.inStoreId = inStoreId;
    }

    public int getOutStoreId() {
        return outStoreId;
    }

    public void setOutStoreId(int outStoreId) {
        this.outStoreId = outStoreId;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public int getNeedOwnerComfirmPrice() {
        return needOwnerComfirmPrice;
    }

    public void setNeedOwnerComfirmPrice(int needOwnerComfirmPrice) {
        this.needOwnerComfirmPrice = needOwnerComfirmPrice;
    }

    public int getPickupContactId() {
        return pickupContactId;
    }

    public void setPickupContactId(int pickupContactId) {
        this.pickupContactId = pickupContactId;
    }

    public UserInfoBean getPickupContact() {
        return pickupContact;
    }

    public void setPickupContact(UserInfoBean pickupContact) {
        this.pickupContact = pickupContact;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    /**
     * A null car yields a new, empty CarBean that is not stored, so changes made to it are lost;
     * call setCar to attach one.
     */
    public CarBean getCar() {
        if (car == null) {
            return new CarBean();
        }
        return car;
    }

    public void setCar(CarBean car) {
        this.car = car;
    }

    public double getPriceExtraTotal() {
        return priceExtraTotal;
    }

    public void setPriceExtraTotal(double priceExtraTotal) {
        this.priceExtraTotal = priceExtraTotal;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The empty list returned for null is not stored, so adding to it leaves the order unchanged.
     */
    public List<PriceExtra> getPriceExtra() {
        return priceExtra == null ? new ArrayList<PriceExtra>() : priceExtra;
    }

    public void setPriceExtra(List<PriceExtra> priceExtra) {
        this.priceExtra = priceExtra;
    }

    public int getIsUnusual() {
        return isUnusual;
    }

    public void setIsUnusual(int isUnusual) {
        this.isUnusual = isUnusual;
    }

    public int getIsOnway() {
        return isOnway;
    }

    public void setIsOnway(int isOnway) {
        this.isOnway = isOnway;
    }

    public int getConsigneeId() {
        return consigneeId;
    }

    public void setConsigneeId(int consigneeId) {
        this.consigneeId = consigneeId;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getActuallWeight() {
        return actuallWeight;
    }

    public void setActuallWeight(double actuallWeight) {
        this.actuallWeight = actuallWeight;
    }

    public int getNeedVerifyCode() {
        return needVerifyCode;
    }

    public void setNeedVerifyCode(int needVerifyCode) {
        this.needVerifyCode = needVerifyCode;
    }

    public UserInfoBean getDriver() {
        return driver;
    }

    public void setDriver(UserInfoBean driver) {
        this.driver = driver;
    }

    public UserInfoBean getGoodsOwner() {
        return goodsOwner;
    }

    public void setGoodsOwner(UserInfoBean goodsOwner) {
        this.goodsOwner = goodsOwner;
    }

    public UserInfoBean getCompany() {
        return company;
    }

    public void setCompany(UserInfoBean company) {
        this.company = company;
    }

    public UserInfoBean getConsignee() {
        return consignee;
    }

    public void setConsignee(UserInfoBean consignee) {
        this.consignee = consignee;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getGoTime() {
        return goTime;
    }

    public void setGoTime(String goTime) {
        this.goTime = goTime;
    }

    public String getToTime() {
        return toTime;
    }

    public void setToTime(String toTime) {
        this.toTime = toTime;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    /**
     * goodsName must be non-null. The literal "()" is shown as "***"; any other name passes
     * through.
     */
    public String getGdName() {
        if (goodsName.equals("()")) {
            return "***";
        }
        return goodsName;
    }

    public String getGoodsWeight() {
        return goodsWeight;
    }

    public void setGoodsWeight(String goodsWeight) {
        this.goodsWeight = goodsWeight;
    }

    public LocationBean getFromLocation() {
        return fromLocation;
    }

    public void setFromLocation(LocationBean fromLocation) {
        this.fromLocation = fromLocation;
    }

    public LocationBean getToLocation() {
        return toLocation;
    }

    public void setToLocation(LocationBean toLocation) {
        this.toLocation = toLocation;
    }

    /**
     * Reads and writes the consignee field; there is no separate consignor field.
     */
    public UserInfoBean getConsignor() {
        return consignee;
    }

    public void setConsignor(UserInfoBean consignor) {
        this.consignee = consignor;
    }

    /**
     * The fallback PriceBean is not stored. getWeightWithText and getWeightName read the price
     * field directly and do not use this fallback.
     */
    public PriceBean getPrice() {
        if (price == null) {
            return new PriceBean();
        }
        return price;
    }

    public void setPrice(PriceBean price) {
        this.price = price;
    }

    /**
     * toLocation must be non-null. This reads the raw shortAddress field, so LocationBean's
     * getAddress fallback does not apply, and a missing value shows as "***".
     */
    public String getFromAndTo() {
        if (toLocation.shortAddress != null) {
            return "送达" + toLocation.shortAddress;
        } else {
            return "送达 ***";
        }
    }

    /**
     * A null shortAddress is printed by string concatenation as "null"; getFromGoods behaves the
     * same way.
     */
    public String getToGoods() {
        return "终:" + toLocation.shortAddress;
    }

    public String getFromGoods() {
        return "起:" + fromLocation.shortAddress;
    }

    /**
     * The time string is used as given, with a suffix for loading; getToTimeWithText adds the
     * unloading suffix in the same way.
     */
    public String getGoTimeWithText() {
        return goTime + " 前装";
    }

    public String getToTimeWithText() {
        return toTime + " 卸货";
    }

    /**
     * weight prints as Java double text followed by the unit text from price; for example 12.5
     * gives "总量: 12.5" and then the unit.
     */
    public String getWeightWithText() {
        return "总量: " + weight + price.getUnitText();
    }

    public String getWeightName() {
        return "品名:" + goodsName + "，总量:" + weight + price.getUnitText();
    }

    /**
     * Returns the raw fullAddress field, not LocationBean.getFullAddress, so a null value is not
     * replaced by the composed address.
     */
    public String getFrom() {
        return fromLocation.fullAddress;
    }

    public String getTo() {
        return toLocation.fullAddress;
    }

    /**
     * 是否需要验证码
     */
    public boolean isNeedVerifyCode() {
        // Only the value 1 counts as true; 0 and any other code mean no verification code is
        // needed.
        return needVerifyCode == 1;
    }

}
