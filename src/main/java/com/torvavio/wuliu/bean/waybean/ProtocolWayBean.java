package com.torvavio.wuliu.bean.waybean;

import com.torvavio.wuliu.bean.BaseBean;
import com.torvavio.wuliu.bean.LocationBean;
import com.torvavio.wuliu.bean.PriceBean;

import java.util.List;

/**
 * 协议线路
 */
public class ProtocolWayBean extends BaseBean {
    public String name;
    public LocationBean fromLocation, toLocation;
    /**
     * Text; parse it before comparing amounts.
     */
    public String minValue; // 最低起运量
    public ProtocolPrice price;

    public ProtocolWayBean() {
    }

    public ProtocolPrice getPrice() {
        // Like OrderBean.getPrice, a missing price yields an empty one that is not stored.
        return price == null ? new ProtocolPrice() : price;
    }

    /**
     * 协议价格: 计价方式 + 价格说明
     */
    public static class ProtocolPrice extends PriceBean {
        /**
         * May be absent. getPrice fills in only the price object, not this list.
         */
        public List<String> priceText;
    }
}
