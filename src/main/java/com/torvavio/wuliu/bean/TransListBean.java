/*
 * One track point of a waybill, as latitude and longitude in degrees.
 */
package com.torvavio.wuliu.bean;

/**
 * 运单轨迹点
 */
public class TransListBean extends BaseBean {
    public double latitude;
    public double longitude;

    public TransListBean() {
    }
}
