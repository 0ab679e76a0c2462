/*
 * Records that one pendant id has been shown for one book file, together with the pendant's end
 * time, so the record can be pruned once the campaign ends. Records are identified by a string key
 * built from the file name and id, and they round-trip through JSON with toJSONObject and
 * parseJSONObject.
 */
package com.torbedor.iReader.module.business.operate.data;

import com.torbedor.iReader.module.ModuleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动展示记录，包含活动id和本地的bookid(文件名、唯一)
 */
public class ReadingPendantShowed {

    static final String KEY_FILE_NAME = "fileName";
    static final String KEY_ID = "id";
    static final String KEY_END_TIME = "end_time";

    public String mFileName;

    public long id;

    public long endTime;

    ReadingPendantShowed() {
    }

    ReadingPendantShowed(String fileName, long id, long endTime) {
        mFileName = fileName;
        this.id = id;
        this.endTime = endTime;
    }

    /**
     * endTime is in seconds, like ReadingPendant.endTime, and is converted before the comparison;
     * equal times count as expired.
     */
    boolean isArrivedEndTime() {
        return ModuleUtils.getServerTimeOrPhoneTime() >= ModuleUtils.convertTimeStampSecToMsec(endTime);
    }

    String getKey() {
        return getReadingPendantShowedKey(mFileName, id);
    }


    JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(KEY_FILE_NAME, mFileName);
            obj.put(KEY_ID, id);
            obj.put(KEY_END_TIME, endTime);
        } catch (JSONException e) {
            obj = null;
            e.printStackTrace();
        }


        return obj;
    }

    /**
     * Returns null for a null object or a missing id; a missing file name becomes "" and a missing
     * end time becomes 0.
     */
    static ReadingPendantShowed parseJSONObject(JSONObject obj) {
        ReadingPendantShowed showed = null;
        if (obj != null) {
            showed = new ReadingPendantShowed();
            showed.mFileName = obj.optString(KEY_FILE_NAME);
            showed.id = obj.optLong(KEY_ID, ReadingPendant.DEFAULT_ID);
            showed.endTime = obj.optLong(KEY_END_TIME);
            if (showed.id == ReadingPendant.DEFAULT_ID) {
                showed = null;
            }
        }

        return showed;
    }

    /**
     * Example: file name "book" and id 42 give "book_42". A null id is concatenated as "null".
     */
    static String getReadingPendantShowedKey(String fileName, Long id) {
        return fileName + "_" + id;
    }

}
