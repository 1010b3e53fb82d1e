/*
 * Serializable with a fixed serialVersionUID so its serialized form stays compatible.
 */
package com.torvavio.wuliu.bean;

import java.io.Serializable;

/**
 * 附加费用, 如 200(装卸费)
 */
public class PriceExtra implements Serializable {

    private static final long serialVersionUID = 1L;
    public String amount;
    public String type;
}
