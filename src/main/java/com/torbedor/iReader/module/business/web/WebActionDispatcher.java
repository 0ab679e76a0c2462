/*
 * Routes JavaScript bridge calls by method name, either to add a download bar or to fire tracking
 * URLs. doAction returns false for an empty method, empty data or an unknown method, and otherwise
 * returns the handler's result. The download bar handler opens the page at the bar's webUrl and
 * passes the raw JSON under the same bundle key that DownloadBar.create reads.
 */
package com.torbedor.iReader.module.business.web;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.module.business.web.bean.WebBarInfo;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

public class WebActionDispatcher {

    public static boolean doAction(JavascriptAction controller, String method, String data) {
        if (!TextUtils.isEmpty(method)) {
            if (!TextUtils.isEmpty(data)) {
                boolean result = false;
                switch (method) {
                    case "addWebviewDownloadBar":
                        result = handleAddDownloadBar(controller, data);
                        break;
                    case "miaozhenSDKTrack":
                        result = handleMiaozhenTrack(controller, data);
                        break;
                }
                return result;
            }
        }
        return false;
    }

    private static boolean handleMiaozhenTrack(JavascriptAction controller, String data) {
        // Each URL fires only when it is present and non-empty, so either can be sent without the
        // other.
        JSONObject jsonObject = JSONObject.parseObject(data);
        String miaozhenExposeUrl = jsonObject.getString("miaozhenExposeUrl");
        String miaozhenClickUrl = jsonObject.getString("miaozhenClickUrl");
        if (!TextUtils.isEmpty(miaozhenExposeUrl)) {
            ProxyFactory.createProxy(BusinessProxy.class).onExpose(miaozhenExposeUrl);
            LOG.E("gdt", "Banner秒针显示曝光");
        }
        if (!TextUtils.isEmpty(miaozhenClickUrl)) {
            ProxyFactory.createProxy(BusinessProxy.class).onClick(miaozhenClickUrl);
            LOG.E("gdt", "Banner秒针点击曝光");
        }
        // Returns false even after firing, so doAction reports this method as not handled.
        return false;
    }

    private static boolean handleAddDownloadBar(JavascriptAction controller, String data) {
        try {
            // Parsing here only checks the data; the original string, not the parsed object, goes
            // into the bundle.
            WebBarInfo info = JSON.parseObject(data, WebBarInfo.class);
            if (info == null)
                return false;
            Bundle b = new Bundle();
            b.putString("addWebviewDownloadBarData", data);
            // Opens info.webUrl for a result with request code 9527. Any exception from parsing or
            // starting is printed, and false is returned.
            PluginRely.startActivityOrFragmentForResult(PluginRely.getCurrActivity(), info.webUrl, b, 9527, false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
