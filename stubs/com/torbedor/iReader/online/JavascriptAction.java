// Stand-in for the host's JavaScript bridge: switchAppDownload starts the host's download of the
// app named in the Apk JSON (recorded as downloading in the host's download records).
package com.torbedor.iReader.online;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.module.proxy.MainProxy;

public class JavascriptAction {

    public void switchAppDownload(String action, String apkJson) {
        Log.i("JavascriptAction", action + " " + apkJson);
        JSONObject apk = JSONObject.parseObject(apkJson);
        for (String key : apk.keySet()) {
            if ("ApkName".equalsIgnoreCase(key)) {
                new MainProxy().setDownloadStatus(apk.getString(key), 1);
            }
        }
    }
}
