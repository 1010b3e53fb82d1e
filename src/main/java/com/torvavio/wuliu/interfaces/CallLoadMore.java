/*
 * Callback a list uses to ask for its next page before the end is reached.
 */
package com.torvavio.wuliu.interfaces;

/**
 * 列表提前加载下一页的回调
 */
public interface CallLoadMore {
    void showNext();
}
