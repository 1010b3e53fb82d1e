/*
 * Holds one ad's image address, which AdManager loads into a pager page.
 */
package com.torvavio.wuliu.adimage.bean;

/**
 * 广告信息：图片地址。
 */
public class AdInfo {

    private String activityImg;

    public String getActivityImg() {
        return activityImg;
    }

    public void setActivityImg(String activityImg) {
        this.activityImg = activityImg;
    }
}
