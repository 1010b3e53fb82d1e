/*
 * Holds a business card reply: the holder's name, company and user type, plus a list of deals and
 * a list of credit comments. CardOrderAdapter and CardCreditAdapter render those two lists. The
 * getters return the public fields as they are.
 */
package com.torvavio.wuliu.bean;

import java.util.List;

/**
 * 名片信息
 */
public class CardBean {
    public String userName;
    public String companyName;
    public String userType; // 1司机 2货主 3物流公司
    public List<OrderListBean> orderList; // 成交记录
    /**
     * Either list can be absent from a reply, and both adapters treat null as an empty list.
     */
    public List<CommentListBean> commentList; // 信用评价

    public String getUserName() {
        return userName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getUserType() {
        return userType;
    }

    public List<OrderListBean> getOrderList() {
        return orderList;
    }

    public List<CommentListBean> getCommentList() {
        return commentList;
    }

    public static class CommentListBean {
        public String mobile;
        /**
         * The score is text, so the credit list shows it without any number formatting.
         */
        public String score;
        public String content;
        public String createTime;
    }

    public static class OrderListBean {
        public String orderNumber;
        public String goodsName;
        public String fromAddress;
        public String toAddress;
        public String createTime;
    }
}
