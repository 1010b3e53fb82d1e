/*
 * A quote on one order. Its int status drives two display texts: the quote state and the label of
 * the action. The route text comes from the wrapped OrderBean.
 */
package com.torvavio.wuliu.bean;

public class OfferBean extends BaseBean {

    public double price;
    public OrderBean order;
    public long expireTime;
    public int status;
    public PriceDetailBean priceDetail;

    /**
     * 获取报价状态
     */
    public String getStatusTxt() {
        String statusTxt = "";
        // Only status 1 shows the price itself, as Java's double text; for example 1500.0 gives
        // "1500.0". Unknown codes read as pending.
        switch (status) {
            case -1:
                statusTxt = "已撤销";
                break;
            case 0:
                statusTxt = "待报价";
                break;
            case 1:
                statusTxt = price + "";
                break;
            case 2:
                statusTxt = "已选择";
                break;
            default:
                statusTxt = "待报价";
                break;
        }
        return statusTxt;
    }

    /**
     * 获取操作状态
     */
    public String getOperationStatusTxt() {
        String statusTxt = "发送报价";
        // Only status 1 switches the label to re-quote. Every other code, including -1 and 2,
        // keeps the send label.
        switch (status) {
            case 0:
                statusTxt = "发送报价";
                break;
            case 1:
                statusTxt = "重新报价";
                break;
            default:
                break;
        }
        return statusTxt;
    }

    /**
     * Delegates to OrderBean.getFrom, so order and its fromLocation must be non-null; getTo needs
     * toLocation in the same way.
     */
    public String getFrom() {
        return order.getFrom();
    }

    public String getTo() {
        return order.getTo();
    }
}
