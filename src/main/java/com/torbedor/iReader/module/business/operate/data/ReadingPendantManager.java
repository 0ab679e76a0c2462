/*
 * Saves a list of pendants as a JSON array in a per-book data file and loads it back, dropping
 * pendants whose end time has passed. Saving a null or empty list deletes the file instead of
 * writing an empty array. Writing and deleting are synchronized on the class, but reading is not.
 */
package com.torbedor.iReader.module.business.operate.data;

import android.text.TextUtils;

import com.torbedor.iReader.module.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadingPendantManager {


    static synchronized void updateDataToFile(List<ReadingPendant> pendants, String fileName) {
        if (pendants != null && !pendants.isEmpty()) {
            String savePath = ModuleUtils.getDataFilePath(fileName);
            ModuleUtils.createDirWithFile(savePath);
            JSONArray ja = new JSONArray();
            // A pendant whose toJSONObject returned null is skipped, so one bad record does not
            // stop the others from being saved.
            for (int i = 0; i < pendants.size(); i++) {
                JSONObject obj = pendants.get(i).toJSONObject();
                if (obj != null) {
                    ja.put(obj);
                }
            }
            ModuleUtils.writeFile(ja.toString().getBytes(), savePath);
        } else {
            removeDataFile(fileName);
        }
    }


    static synchronized void removeDataFile(String fileName) {
        String savePath = ModuleUtils.getDataFilePath(fileName);
        ModuleUtils.delete(savePath);
    }

    /**
     * Always returns a list, empty when the file is missing, empty or not a JSON array. If an
     * element is not an object, getJSONObject throws and the loop ends, keeping only the pendants
     * parsed before it.
     */
    static List<ReadingPendant> getDataFromFile(String fileName) {
        String content = ModuleUtils.read(ModuleUtils.getDataFilePath(fileName));
        List<ReadingPendant> pendants = new ArrayList<>();
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONArray ja = new JSONArray(content);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject obj = ja.getJSONObject(i);
                    ReadingPendant pendant = ReadingPendant.parseJSONObject(obj);
                    // Expired pendants are only filtered out of the returned list; the file keeps
                    // them until it is next rewritten.
                    if (pendant != null && !pendant.isArrivedEndTime()) pendants.add(pendant);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pendants;
    }
}
