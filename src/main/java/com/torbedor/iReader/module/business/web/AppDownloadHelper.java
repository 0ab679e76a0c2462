/*
 * Decides how a web bar's app download proceeds from the network type, any existing download
 * record and whether the package is already installed, and can also launch an installed app.
 * Download records are keyed by a path built from the download directory plus the bar name and are
 * looked up through the main proxy. New downloads are packed into an Apk bean and handed as JSON
 * to a JavascriptAction. The static wifiConfirmed flag is shared with FooterClickListener, which
 * sets it once the user accepts the confirmation dialog, so later calls skip that dialog.
 */
package com.torbedor.iReader.module.business.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.ModuleUtils;
import com.torbedor.iReader.module.business.web.bean.Apk;
import com.torbedor.iReader.module.business.web.bean.WebBarInfo;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.module.proxy.MainProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.module.business.R;

import java.io.File;

public class AppDownloadHelper {
    private MainProxy mainProxy = ProxyFactory.createProxy(MainProxy.class);
    private JavascriptAction javascriptAction = new JavascriptAction();
    
    /**
     * Static, so one confirmation covers every helper instance for the life of the process.
     */
    static boolean wifiConfirmed;

    /** 启动下载 */
    public void download(WebBarInfo info, Context context) {
        String name = info.getName();
        int nettype = PluginRely.getNetType();
        String url = getDownloadPath(info);
        DownloadInfo downloadInfo = mainProxy.getDownloadInfo(url);
        // A type of -1 shows the network error toast and broadcasts status -1 with the bar name as
        // pluginId, and no download starts.
        if (nettype == -1) {
            PluginRely.showToast(R.string.online_net_error_tip);
            Intent intent = new Intent("action_plugin_download");
            intent.putExtra("status", -1);
            intent.putExtra("pluginId", name);
            ActionManager.sendBroadcast(intent);
        } else if (nettype != 3) {
            if (downloadInfo != null && downloadInfo.mStatus == 1) {
                mainProxy.changeDownloadStatus(url);
            } else if (!wifiConfirmed) {
                PluginRely.showAlertDialog(new FooterClickListener(this, name, info), context.getString(R.string.download_no_wifi_tip), context.getString(R.string.download_tip), context);
            } else {
                requestAppDownload(name, info.pkgName, info.downloadUrl, info.getId(), info.name, false);
            }
        } else if (downloadInfo != null) {
            switch (downloadInfo.mStatus) {
                case 1:
                case 2:
                    mainProxy.changeDownloadStatus(url);
                    break;
                default:
                    requestAppDownload(name, info.pkgName, info.downloadUrl, info.getId(), info.name, false);
                    break;
            }
        } else {
            requestAppDownload(name, info.pkgName, info.downloadUrl, info.getId(), info.name, false);
        }
    }

    /**
     * Installed packages get a new record at status 6. Otherwise the proxy's record is returned,
     * and that record may be null.
     */
    public DownloadInfo getDownloadInfo(Context context, WebBarInfo info) {
        DownloadInfo downloadInfo = new DownloadInfo();
        if (isAppInstalled(context, info)) {
            downloadInfo.mStatus = 6;
        } else {
            String url = getDownloadPath(info);
            downloadInfo = mainProxy.getDownloadInfo(url);
            // A status 4 record whose file is gone from the download path is reset to 0 on the
            // returned object.
            if (downloadInfo != null && downloadInfo.mStatus == 4 && !new File(url).exists()) {
                downloadInfo.mStatus = 0;
            }
        }
        return downloadInfo;
    }

    /**
     * Uses the same installed check as getDownloadInfo but returns only the status, without the
     * file existence check.
     */
    public int getApkStatus(Context context, WebBarInfo info) {
        return isAppInstalled(context, info) ? 6 : mainProxy.getDownloadStatus(getDownloadPath(info));
    }

    /**
     * An empty package name and a NameNotFoundException both give false.
     */
    public boolean isAppInstalled(Context context, WebBarInfo info) {
        if (!TextUtils.isEmpty(info.pkgName)) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(info.pkgName, 0);
                if (packageInfo != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            } 
        }
        return false;
    }

    public void startApp(Context context, WebBarInfo info) {
        // Any exception from resolving or starting the launch intent is printed and ignored.
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(info.pkgName);//packageName是程序的包名
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves both as the key for download records and as the file path checked in getDownloadInfo.
     */
    private String getDownloadPath(WebBarInfo info) {
        return ModuleUtils.getDownloadDir() + info.getName();
    }

    /**
     * Fills an Apk bean with fixed IsInstall "1" and Is2Manager "0" values and passes its fastjson
     * string to switchAppDownload under the download action.
     */
    final void requestAppDownload(String appName, String packageName, String apkUrl, String id, String displayName, boolean isCH) {
        Apk apk = new Apk();
        apk.ApkName = appName;
        apk.ApkPackageName = packageName;
        apk.ApkUrl = apkUrl;
        apk.id = id;
        apk.IsInstall = "1";
        apk.Is2Manager = "0";
        apk.ShowName = displayName;
        javascriptAction.switchAppDownload("download",JSON.toJSONString(apk));
    }
}
