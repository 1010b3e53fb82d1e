/*
 * Shared constants for paging requests and for the database version.
 */
package net.duohuo.dhroid;

/**
 * 框架常量: 分页参数名、首页页码、每页条数(不可大于服务端的页大小)和数据库版本。
 */
public class DhConst {

    public static final String page_no = "page";

    public static final int page_no_start = 1;

    public static final int netadapter_step_default = 10;

    public static final int DATABASE_VERSION = 1;
}
