/*
 * Builds the endpoint strings for the bookstore shelf gift calls by appending fixed paths to the
 * host's PHP base URL.
 */
package com.torbedor.iReader.module;

import com.torbedor.iReader.plugin.PluginRely;

public class Urls {
	
	/**
	 * Read once at class initialization, so every URL below shares this base.
	 */
	public static final String URL_BASE_PHP = PluginRely.URL_BASE_PHP;
	
	//查询是否领取福利
	public static final String URL_BOOKSTORE_SHELF_GIFT_QUERY = URL_BASE_PHP + "/zyapi/bookstore/shelf/giftExpire";
	//领取福利
	public static final String URL_BOOKSTORE_SHELF_DRAW_GIFT = URL_BASE_PHP + "/zyapi/bookstore/shelf/drawGift";
	//删除数据交换的福利
	public static final String URL_BOOKSTORE_SHELF_GIFT_DELETE = URL_BASE_PHP + "/zyapi/bookstore/shelf/deleteDataGift";	
}
