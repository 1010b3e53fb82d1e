/*
 * Plain data holder for pricing figures: unit and unit id, per-unit and total prices, frozen
 * amounts, balances before and after shipping, closed flag, plan and pricing method. Every field
 * is public with a matching getter and setter, and nothing is computed or checked here. Values
 * read back are exactly what callers stored, and unset numbers stay 0.
 */
package com.torvavio.wuliu.bean;

public class PriceBean extends BaseBean {
	public int priceUnit;
	public String unitText;
	public int unitId;
	public double frozen;
	public double frozenBefore;
	public double totalPrice; //单个运单总价
	/**
	 * Independent of totalPrice above: each has its own accessor pair, and neither is derived from
	 * the other.
	 */
	public double total_price; //总价
	public double priceUnitPrice; //单位单价
	public double actuallPrice;
	public double returnPrice;
	public double shipAfterBlance;
	public double shipBeforeBlance;
	/**
	 * Held as a double, so its getter and setter use double rather than boolean.
	 */
	public double isClosed;
	public double price;
	public int planId;
	public int priceMethod;
	public double priceExtraTotal;

	public int getPriceUnit() {
		return priceUnit;
	}

	public void setPriceUnit(int priceUnit) {
		this.priceUnit = priceUnit;
	}

	public String getUnitText() {
		return unitText;
	}

	/**
	 * Returns this so calls can be chained; setUnitId and setPriceMethod do the same, while all
	 * other setters return void.
	 */
	public PriceBean setUnitText(String unitText) {
		this.unitText = unitText;
		return this;
	}

	public int getUnitId() {
		return unitId;
	}

	public PriceBean setUnitId(int unitId) {
		this.unitId = unitId;
		return this;
	}

	public double getFrozen() {
		return frozen;
	}

	public void setFrozen(double frozen) {
		this.frozen = frozen;
	}

	public double getFrozenBefore() {
		return frozenBefore;
	}

	public void setFrozenBefore(double frozenBefore) {
		this.frozenBefore = frozenBefore;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public double getTotal_price() {
		return total_price;
	}

	public void setTotal_price(double total_price) {
		this.total_price = total_price;
	}

	public double getPriceUnitPrice() {
		return priceUnitPrice;
	}

	public void setPriceUnitPrice(double priceUnitPrice) {
		this.priceUnitPrice = priceUnitPrice;
	}

	public double getActuallPrice() {
		return actuallPrice;
	}

	public void setActuallPrice(double actuallPrice) {
		this.actuallPrice = actuallPrice;
	}

	public double getReturnPrice() {
		return returnPrice;
	}

	public void setReturnPrice(double returnPrice) {
		this.returnPrice = returnPrice;
	}

	public double getShipAfterBlance() {
		return shipAfterBlance;
	}

	public void setShipAfterBlance(double shipAfterBlance) {
		this.shipAfterBlance = shipAfterBlance;
	}

	public double getShipBeforeBlance() {
		return shipBeforeBlance;
	}

	public void setShipBeforeBlance(double shipBeforeBlance) {
		this.shipBeforeBlance = shipBeforeBlance;
	}

	public double getPriceExtraTotal() {
		return priceExtraTotal;
	}

	public void setPriceExtraTotal(double priceExtraTotal) {
		this.priceExtraTotal = priceExtraTotal;
	}

	public double getIsClosed() {
		return isClosed;
	}

	public void setIsClosed(double isClosed) {
		this.isClosed = isClosed;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getPlanId() {
		return planId;
	}

	public void setPlanId(int planId) {
		this.planId = planId;
	}

	public int getPriceMethod() {
		return priceMethod;
	}

	public PriceBean setPriceMethod(int priceMethod) {
		this.priceMethod = priceMethod;
		return this;
	}
}
