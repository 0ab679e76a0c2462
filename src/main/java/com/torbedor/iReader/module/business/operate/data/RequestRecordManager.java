/*
 * Tracks, per book file, when pendant data was last fetched, so callers can skip the server while
 * the cached data is fresh. The map is loaded from the request-record file when the object is
 * built. add inserts a record and rewrites the file, and each save drops expired records and
 * deletes their pendant data files through ReadingPendantManager.removeDataFile, so cached
 * pendants expire together with their request record.
 */
package com.torbedor.iReader.module.business.operate.data;

import android.text.TextUtils;

import com.torbedor.iReader.module.ModuleUtils;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestRecordManager {

    public static final String TAG = "readingPendant";

    /**
     * Keyed by RequestRecord.mFileName.
     */
    private Map<String, RequestRecord> mMap;

    public RequestRecordManager() {

        mMap = getDataFromFile();
    }

    public void clear(){
        if(mMap != null){
            mMap.clear();
        }
    }

    /**
     * 当前书籍是否需要请求数据
     *
     * @param fileName 书籍完整路径名
     * @return true 需要请求，false不需要请求，走面前已缓存的逻辑
     */
    boolean isNeedRequestServer(String fileName) {
        // No record means a request is needed. An expired record is removed only from memory here;
        // the file keeps it until the next save, which prunes it anyway.
        boolean result = true;
        RequestRecord record = mMap.get(fileName);
        if (record != null) {
            result = record.isExpire();
            if (result) {
                mMap.remove(fileName);
            }

        }

        return result;
    }

    /**
     * A file that already has a record is ignored and its time is not refreshed. A new record for
     * that file is accepted only after isNeedRequestServer has removed the expired one.
     */
    void add(RequestRecord record) {
        if (record != null) {
            //防止重复添加
            if(!mMap.containsKey(record.mFileName)){
                mMap.put(record.mFileName, record);
                saveDataToFile();
            }
        }
    }

    /**
     * 将map转为JSONArray并写入文件中，已过期的记录及其数据文件被移除
     */
    private synchronized void saveDataToFile() {
        JSONArray ja = new JSONArray();
        if (mMap != null && mMap.size() > 0) {
            Iterator<Map.Entry<String, RequestRecord>> it = mMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, RequestRecord> entry = it.next();
                RequestRecord value = entry.getValue();
                if (value.isExpire()) {
                    // Deletes the pendant data file stored under the same file name, so stale
                    // pendants are not read back once their request record has expired.
                    ReadingPendantManager.removeDataFile(value.mFileName);
                    it.remove();
                } else {
                    JSONObject obj = value.toJSONObject();
                    if (obj != null) {
                        ja.put(obj);
                    }
                }
            }
        }

        String writeInfo = ja.toString();
        String savePath = ModuleUtils.getRequestRecordFilePath();
        File file = new File(savePath);
        if (!file.exists()) {
            ModuleUtils.createDirWithFile(savePath);
        }
        LOG.I(TAG, "R_saveDataToFile:" + ja.toString());
        ModuleUtils.writeFile(writeInfo.getBytes(), savePath);

    }


    /**
     * 从文件中读取,并解析为map
     *
     * @return Map<String, RequestRecord> 解析后集合
     */
    private synchronized Map<String, RequestRecord> getDataFromFile() {

        Map<String, RequestRecord> map = new HashMap<>();
        String content = ModuleUtils.read(ModuleUtils.getRequestRecordFilePath());
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONArray ja = new JSONArray(content);
                for (int i = 0; i < ja.length(); i++) {
                    // optJSONObject yields null for a non-object element, and parseJSONObject then
                    // returns null, so such elements are skipped instead of ending the loop.
                    // Expired records are still loaded.
                    JSONObject obj = ja.optJSONObject(i);
                    RequestRecord record = RequestRecord.parseJSONObject(obj);
                    if (record != null) {
                        map.put(record.mFileName, record);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }


}
