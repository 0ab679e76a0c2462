/*
 * Keeps the set of pendants already shown per book in a map keyed by file name and id, loaded from
 * the showed-data file when the object is built and rewritten in full after each change. add
 * records pendants that are new or whose end time changed, remove drops the given pendants, and
 * every save also prunes expired entries from both the map and the file. contains reads the map
 * without synchronization.
 */
package com.torbedor.iReader.module.business.operate.data;

import android.text.TextUtils;

import com.torbedor.iReader.module.ModuleUtils;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadingPendantShowedManager {


    public static final String TAG = "readingPendant";

    /**
     * Never null after construction, because getDataFromFile always returns a new map.
     */
    private Map<String, ReadingPendantShowed> mMap;

    public ReadingPendantShowedManager() {
       mMap = getDataFromFile();
    }

    /**
     * Empties only the in-memory map; the file changes only on the next save, which would then
     * write an empty array.
     */
    public void clear(){
        if(mMap != null){
            mMap.clear();
        }
    }

    /**
     * 判断当前集合中是否包含指定的key
     *
     * @param bookFileName 完整路径书
     */
    public boolean contains(String bookFileName, long id) {
        String key = ReadingPendantShowed.getReadingPendantShowedKey(bookFileName, id);
        return mMap.containsKey(key);
    }

    /**
     * Nothing is written unless at least one key is found. Once a key has been found and removed,
     * the file is rewritten on that iteration and again on every later iteration.
     */
    public synchronized void remove(String bookFileName, List<ReadingPendant> list) {
        boolean isUpdate = false;
        if(list != null && list.size() >  0){
            for (int i = 0; i < list.size(); i++) {
                ReadingPendant pendant = list.get(i);
                String key = ReadingPendantShowed.getReadingPendantShowedKey(bookFileName, pendant.id);
                ReadingPendantShowed showed = mMap.remove(key);
                if(!isUpdate && showed != null)isUpdate = true;
                if(isUpdate)saveDataToFile();
            }
        }
    }

    /**
     * Only each pendant's own id is used to build the key; the map's Long keys are ignored. A
     * stored record is replaced when the end time differs, so a campaign whose end time moved
     * keeps its record alive until the new time.
     */
    public synchronized void add(String bookFileName,Map<Long,ReadingPendant> showData){
        boolean isUpdate = false;
        if(showData != null && showData.size() > 0){
            Set<Map.Entry<Long, ReadingPendant>> entries = showData.entrySet();
            for(Map.Entry<Long, ReadingPendant> entry : entries){
                ReadingPendant pendant = entry.getValue();
                String key = ReadingPendantShowed.getReadingPendantShowedKey(bookFileName, pendant.id);
                ReadingPendantShowed pendantShowed = mMap.get(key);
                if(pendantShowed == null || pendantShowed.endTime != pendant.endTime){
                    ReadingPendantShowed showed = new ReadingPendantShowed(bookFileName,pendant.id,pendant.endTime);
                    LOG.I(TAG,"showed" + showed.getKey());
                    mMap.put(showed.getKey(), showed);
                    // The file is then written a single time after the loop.
                    isUpdate = true;
                }
            }

            if(isUpdate) saveDataToFile();
        }
    }

    /**
     * 将map转为JSONArray并写入文件中，已过期的记录被移除
     */
    private synchronized void saveDataToFile() {
        // Expired entries are removed from mMap itself through the iterator, which avoids
        // ConcurrentModificationException. An empty map still writes "[]".
        JSONArray ja = new JSONArray();
        if(mMap != null && mMap.size() > 0){
            Iterator<Map.Entry<String, ReadingPendantShowed>> it = mMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ReadingPendantShowed> entry = it.next();
                ReadingPendantShowed pendantShowed = entry.getValue();
                if(pendantShowed.isArrivedEndTime()){
                    it.remove();
                }else{
                    JSONObject obj = pendantShowed.toJSONObject();
                    if (obj != null) {
                        ja.put(obj);
                    }
                }
            }
        }

        String writeInfo = ja.toString();
        String savePath = ModuleUtils.getShowedDataFilePath();
        File file = new File(savePath);
        // The parent directory is created only when the file does not exist yet.
        if (!file.exists()) {
            ModuleUtils.createDirWithFile(savePath);
        }
        LOG.I(TAG,"saveDataToFile:" + ja.toString());
        ModuleUtils.writeFile(writeInfo.getBytes(), savePath);

    }


    /**
     * 从文件中读取,并解析为map
     *
     * @return Map<String, ReadingPendantShowed> 解析后集合
     */
    private Map<String, ReadingPendantShowed> getDataFromFile() {

        // Expired records are loaded as well and are pruned only at the next save. A duplicate key
        // keeps the later entry, and a non-object element throws and ends the loop with the
        // earlier entries kept.
        Map<String, ReadingPendantShowed> map = new HashMap<>();
        String content = ModuleUtils.read(ModuleUtils.getShowedDataFilePath());
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONArray ja = new JSONArray(content);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject obj = ja.getJSONObject(i);
                    ReadingPendantShowed showed = ReadingPendantShowed.parseJSONObject(obj);
                    if (showed != null) {
                        map.put(showed.getKey(), showed);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

}
