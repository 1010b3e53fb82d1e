/*
 * Serializable image reference that holds one source and several sized thumbnails. The original
 * and thumbnail getters turn null into an empty string so callers can use the result directly.
 * getFlag returns the field as it is.
 */
package com.torvavio.wuliu.bean;

import java.io.Serializable;

public class ImageBean implements Serializable {

    private static final long serialVersionUID = 1L;
    public String img;
    public String url;
    public String original;// 原图
    public String thumb_l;// 大图
    public String thumb_m;// 中图
    public String thumb_s;// 小图
    public String thumb_b;// 超小图
    public String flag;
    /**
     * Declared here because this class does not extend BaseBean.
     */
    public int id;

    /**
     * This is the only declared constructor, so any code that creates an ImageBean must pass an
     * id.
     */
    public ImageBean(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOriginal() {
        return original == null ? "" : original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getThumb_b() {
        return thumb_b == null ? "" : thumb_b;
    }

    public void setThumb_b(String thumb_b) {
        this.thumb_b = thumb_b;
    }

    public String getThumb_l() {
        return thumb_l == null ? "" : thumb_l;
    }

    public void setThumb_l(String thumb_l) {
        this.thumb_l = thumb_l;
    }

    public String getThumb_m() {
        return thumb_m == null ? "" : thumb_m;
    }

    public void setThumb_m(String thumb_m) {
        this.thumb_m = thumb_m;
    }

    public String getThumb_s() {
        return thumb_s == null ? "" : thumb_s;
    }

    public void setThumb_s(String thumb_s) {
        this.thumb_s = thumb_s;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

}
