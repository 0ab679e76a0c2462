// Stand-in for the host's main service: folders, preferences, server time, events, the current
// screen's state and the host's download records (kept in the preferences "downloads", by file name).
package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.plugin.PluginRely;

import java.io.File;
import java.util.Map;

public class MainProxy {
    static final String SP_DOWNLOADS = "downloads";
    static final String KEY_NIGHT = "enableNight";

    private SharedPreferences sp(String name) {
        return PluginRely.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getReadingPendantDir() {
        return PluginRely.getAppContext().getFilesDir().getAbsolutePath() + "/";
    }

    public String getCacheDir() {
        return PluginRely.getAppContext().getCacheDir().getAbsolutePath() + "/";
    }

    public long getSpLong(String spName, String key, long defValue) {
        return sp(spName).getLong(key, defValue);
    }

    public void setSpLong(String spName, String key, long value) {
        sp(spName).edit().putLong(key, value).commit();
    }

    /**
     * The last server time plus the time since it was received; the phone's time when none came yet.
     */
    public long getServerTimeOrPhoneTime() {
        SharedPreferences sp = sp("com.torbedor.iReader.SharedPreferences.temp");
        long serverTime = sp.getLong("server_time", 0);
        if (serverTime <= 0) {
            return System.currentTimeMillis();
        }
        return serverTime + SystemClock.elapsedRealtime() - sp.getLong("server_time_elapsed", 0);
    }

    public void bEvent(boolean isClick, Map<String, String> params, boolean now) {
        Log.i("bEvent", (isClick ? "click " : "show ") + params);
    }

    public boolean enableNight() {
        return sp("com.torbedor.iReader.SharedPreferences").getBoolean(KEY_NIGHT, false);
    }

    public Handler getCurrentHandler() {
        return null;
    }

    public boolean isInMultiWindowMode() {
        Activity activity = PluginRely.getCurrActivity();
        return activity != null && activity.isInMultiWindowMode();
    }

    public DownloadInfo getDownloadInfo(String path) {
        int status = getDownloadStatus(path);
        if (status == 0) {
            return null;
        }
        DownloadInfo info = new DownloadInfo();
        info.mStatus = status;
        return info;
    }

    public int getDownloadStatus(String path) {
        return sp(SP_DOWNLOADS).getInt(new File(path).getName(), 0);
    }

    /** Pauses a running download or resumes a paused one. */
    public void changeDownloadStatus(String path) {
        int status = getDownloadStatus(path);
        if (status == 1 || status == 2) {
            setDownloadStatus(path, status == 1 ? 2 : 1);
        }
    }

    public void setDownloadStatus(String path, int status) {
        sp(SP_DOWNLOADS).edit().putInt(new File(path).getName(), status).commit();
    }
}
