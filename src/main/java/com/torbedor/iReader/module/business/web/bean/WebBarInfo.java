/*
 * Public-field record of one download bar entry; isDrawn() is true only when draw is exactly 1, so
 * 0, 2 or any other value read as not drawn.
 */
package com.torbedor.iReader.module.business.web.bean;

/**
 * 网页下载条的数据，来自页面JS
 */
public class WebBarInfo {
    public String id;
    public String name;
    public String pkgName;
    public String downloadUrl;
    public String icon;
    public String desc;
    public String voucherAmount;
    /** 为1时代金券已领取 */
    public int draw;
    public String webUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDrawn() {
        return draw == 1;
    }
}
