/*
 * Shelf gift and report endpoint URLs, each built once during class initialisation by appending a
 * fixed path to a PHP base URL.
 */
package com.torbedor.iReader.module;

import com.torbedor.iReader.plugin.PluginRely;

public class ShelfApiUrls {
    public static final String basePhpUrl = PluginRely.URL_BASE_PHP;

    /**
     * Only this URL depends on the version check, which runs during class initialisation, so the
     * base chosen then stays fixed for the life of the process.
     */
    public static final String giftExpireUrl = ModuleUtils.getAppStartPhpBaseUrl() + "/zyapi/bookstore/shelf/giftExpire";
    public static final String drawGiftUrl = basePhpUrl + "/zyapi/bookstore/shelf/drawGift";
    public static final String deleteDataGiftUrl = basePhpUrl + "/zyapi/bookstore/shelf/deleteDataGift";
    public static final String reportUrl = basePhpUrl + "/zycl/api/apk/android/report";

    public static String getAppStartPhpBaseUrl() {
        String appStartPhpBaseUrl;
        // Uses its own threshold of 7290000 and has no isVIVO branch, unlike
        // ModuleUtils.getAppStartPhpBaseUrl.
        if (ModuleUtils.getVersionCode() >= 7290000) {
            try {
                appStartPhpBaseUrl = PluginRely.URL_BASE_PHP_WEB_ROOT;
            } catch (Throwable e) {
                appStartPhpBaseUrl = PluginRely.URL_BASE_PHP;
            }
        } else {
            appStartPhpBaseUrl = PluginRely.URL_BASE_PHP;
        }
        return appStartPhpBaseUrl;
    }
}
