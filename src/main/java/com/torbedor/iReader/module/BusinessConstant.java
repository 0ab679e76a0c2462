/*
 * Holds shared constants: a request code, two SharedPreferences file names, the keys under which
 * the server time is stored, and tag keys for page and resource fields.
 */
package com.torbedor.iReader.module;

/**
 * 与业务相关的常量
 * 
 */
public class BusinessConstant {

	/**
	 * bundle--登录页面
	 */
	public static final int CODE_LOGIN_ACTIVITY = 0x7000;
	
	/**SharedPreferences*/
	public static final String SP = "com.torbedor.iReader.SharedPreferences";
	/**
	 * The main preferences name plus ".temp"; Util.setServerTime writes both server-time keys into
	 * this file.
	 */
	public static final String SP_TMP = "com.torbedor.iReader.SharedPreferences" + ".temp";
	
	//service返回的时间
	public static final String SERVER_TIME = "server_time";
	//开机到service返回的时间时间
	public static final String SERVER_TIME_ELAPSED = "server_time_elapsed";
	
	public static final String BUSINESS_WIDGET = "1";

	/**
	 * A key name only; its value is the literal text, not a duration.
	 */
	public static final String KEY_REQUEST_RECORD_CACHE_TIME = "request_record_cache_time";
	
	// 资源名称
	public static final String TAG_CLI_RES_NAME = "cli_res_name";
	//当前页
	public static final String TAG_PAGE_KEY = "page_key";
	// 页面名称
	public static final String TAG_PAGE_NAME = "page_name";
	// 页面类型
	public static final String TAG_PAGE_TYPE = "page_type";
	// 资源类型
	public static final String TAG_CLI_RES_TYPE = "cli_res_type";
	// 资源位置
	public static final String TAG_CLI_RES_POS = "cli_res_pos";
	// 资源ID
	public static final String TAG_CLI_RES_ID = "cli_res_id";
	
}
