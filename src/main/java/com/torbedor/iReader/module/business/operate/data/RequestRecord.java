/*
 * Remembers when pendant data was last requested for a book file, in seconds since creation time,
 * and reports whether that request is older than CACHE_TIME. Records round-trip through JSON under
 * "fileName" and "requestTime".
 */
package com.torbedor.iReader.module.business.operate.data;

import android.util.Log;

import com.torbedor.iReader.module.ModuleUtils;
import com.torbedor.iReader.module.proxy.MainProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求记录  包含请求该书请求时间
 */
class RequestRecord {
    public static final String TAG = "readingPendant";

    static final String KEY_FILE_NAME = "fileName";
    static final String KEY_REQUEST_TIME = "requestTime";

    /**
     * Read once, when the class is initialized, from shared preferences; the default 3600 * 8 is
     * 28800 seconds, eight hours.
     */
    static long CACHE_TIME = ProxyFactory
            .createProxy(MainProxy.class).getSpLong("com.torbedor.iReader.SharedPreferences", "request_record_cache_time", 3600 * 8);

    /**
     * 书籍完整路径名
     */
    public String mFileName;

    /**
     * 请求时间戳
     */
    long mRequestTime;

    RequestRecord() {
    }


    /**
     * Takes the current time, so a record made with this constructor is fresh at creation.
     */
    RequestRecord(String fileName) {
        mFileName = fileName;
        mRequestTime = ModuleUtils.currentTimeSecond();
    }


    /**
     * 该请求记录是否过期
     */
    boolean isExpire() {
        // Example: with a request at 1000 and CACHE_TIME 28800, the time 29800 gives a difference
        // of 28800, which is already expired because the test is >=.
        long currentTime = ModuleUtils.currentTimeSecond();

        boolean isExpire = currentTime - mRequestTime >= CACHE_TIME;

        Log.i(TAG, "isExpire:currentTime:" + currentTime + ",mRequestTime:" + mRequestTime + ",CACHE_TIME:" + CACHE_TIME + ",isExpire:" + isExpire);
        return isExpire;

    }

    JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(KEY_FILE_NAME, mFileName);
            obj.put(KEY_REQUEST_TIME, mRequestTime);

        } catch (JSONException e) {
            obj = null;
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Never returns null for a non-null object and does no validation: a missing file name becomes
     * "" and a missing time becomes 0, which is treated as a very old request.
     */
    static RequestRecord parseJSONObject(JSONObject obj) {
        RequestRecord record = null;
        if (obj != null) {
            record = new RequestRecord();
            record.mFileName = obj.optString(KEY_FILE_NAME);
            record.mRequestTime = obj.optLong(KEY_REQUEST_TIME);
        }
        return record;
    }

}
