/*
 * Base for beans that carry a serializable integer id.
 */
package com.torvavio.wuliu.bean;

import java.io.Serializable;

/**
 * 所有的Bean
 */
public class BaseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
}
