/*
 * Holds the logged-in user: token, role, review flags, balances, contact fields, storage binding
 * and document images. Most fields are public and read directly. The image getters never hand out
 * null, because each one goes through a shared fallback. Apart from the image getters, the getters
 * and setters only read or write the fields they name.
 */
package com.torvavio.wuliu.bean;

/**
 * 登录用户, 保存在UserPerference中
 */
public class UserBean extends BaseBean {
    public String token;
    public int userType; // 1司机 2货主 3物流公司
    /**
     * Unlike the other int flags, this one has a setter.
     */
    public int isOrderCheck;
    public int isCheck; // 0或-1: 资料未完善/未审核
    public int isFree; // 0忙碌 1空闲
    /**
     * Money values are kept as text as received, with no numeric parsing here.
     */
    public String balance; // 余额
    public String freezeBalance; // 冻结金额
    public String score; // 积分
    public String agreementExpiresTime; // 协议到期时间 yyyy-MM-dd
    public int customerType; // 1协议用户
    public String name;
    public String mobile;
    public String companyName;
    public String email;
    public String wechat;
    public String qq;
    public String idNumber;
    /**
     * A storage binding shows in two ways: this id is 0, and getStoreUserName returns null.
     */
    public int storeUid; // 0未绑定仓储
    public String storeUserName;
    public String storeCompanyName;
    public ImageBean avatar;
    public ImageBean idImage;
    public ImageBean idImageFront;
    public ImageBean idImageBack;
    public ImageBean driversLicenseImage;
    public ImageBean transportLicenseImage;
    public ImageBean legalPersonImage;
    public ImageBean businessLicenseImage;

    public UserBean() {
    }

    /**
     * Writes only the field; nothing here saves the change.
     */
    public void setIsOrderCheck(int isOrderCheck) {
        this.isOrderCheck = isOrderCheck;
    }

    public String getScore() {
        return score;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getEmail() {
        return email;
    }

    public String getWechat() {
        return wechat;
    }

    public String getQQ() {
        return qq;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public int getCustomerType() {
        return customerType;
    }

    public int getStoreUid() {
        return storeUid;
    }

    /**
     * null means the account is not bound to the storage system.
     */
    public String getStoreUserName() {
        return storeUserName;
    }

    public String getStoreCompanyName() {
        return storeCompanyName;
    }

    // The image getters never return null: a missing image gives an empty one with id 0.
    public ImageBean getAvatar() {
        return image(avatar);
    }

    public ImageBean getIdImage() {
        return image(idImage);
    }

    public ImageBean getIdImageFront() {
        return image(idImageFront);
    }

    public ImageBean getIdImageBack() {
        return image(idImageBack);
    }

    public ImageBean getDriversLicenseImage() {
        return image(driversLicenseImage);
    }

    public ImageBean getTransportLicenseImage() {
        return image(transportLicenseImage);
    }

    public ImageBean getLegalPersonImage() {
        return image(legalPersonImage);
    }

    public ImageBean getBusinessLicenseImage() {
        return image(businessLicenseImage);
    }

    /**
     * When the field is null, each call builds a fresh ImageBean(0) and does not store it. Edits
     * to that object are lost, and two calls return different objects.
     */
    private ImageBean image(ImageBean bean) {
        return bean == null ? new ImageBean(0) : bean;
    }
}
