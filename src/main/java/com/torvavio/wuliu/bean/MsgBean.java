/*
 * Message record with a read flag, title, content and time. Extras carries a page string beside
 * its inherited id.
 */
package com.torvavio.wuliu.bean;

public class MsgBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    public int userId;
    public int isRead;
    public String title;
    public String content;
    public String createTime;
    public Extras extras;
    public boolean isShowTime;

    public class Extras extends BaseBean {
        public String page;
    }
}
