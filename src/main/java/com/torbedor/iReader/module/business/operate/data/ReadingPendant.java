/*
 * Holds one reading-pendant campaign: it is read from JSON by parseJSONObject, written back by
 * toJSONObject under the same keys, and asked whether the current time and a chapter fall inside
 * its window. Start and end times are kept in seconds and converted to milliseconds before being
 * compared with ModuleUtils.getServerTimeOrPhoneTime. An endChapter of -1 means no upper chapter
 * limit. The chapter checks overwrite that -1 with Integer.MAX_VALUE in the object itself, so a
 * later toJSONObject writes MAX_VALUE instead of -1.
 */
package com.torbedor.iReader.module.business.operate.data;

import com.torbedor.iReader.module.ModuleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingPendant {


    static final String TYPE_CLOSE_LINK = "close_link";
    static final String TYPE_CLOSE_GIFT = "close_gift";
    /**
     * Marks an absent id: parseJSONObject here and in ReadingPendantShowed returns null when the
     * id equals this value, whether the key was missing or explicitly -1.
     */
    static final long DEFAULT_ID = -1;
    static final String TYPE_PENDANT = "pendant";

    // 活动id
    private static final String KEY_ID = "id";
    // 活动名称
    private static final String KEY_NAME = "name";
    // 活动类型
    private static final String KEY_ACT_TYPE = "act_type";
    // 活动开始时间
    private static final String KEY_START_TIME = "start_time";
    // 活动结束时间
    private static final String KEY_END_TIME = "end_time";
    // 活动可领取章节
    private static final String KEY_CHAPTER = "chapter";
    // 活动引导语图片URL
    private static final String KEY_PIC = "pic";
    // URL直跳链接
    private static final String KEY_LINK_URL = "link_url";
    // 图书id
    private static final String KEY_BOOK_ID = "book_id";
    // 是否满足弹窗条件
    private static final String IS_SHOW = "is_show";

    private static final String KEY_ICON = "icon";

    private static final String KEY_IMAGE_ICON = "imageIcon";

    private static final String KEY_IMAGE_PIC = "imagePic";

    private static final String PENDANT_RES = "partner_res";

    private static final String PENDANT_TYPE = "pendant_type";

    private static final String KEY_END_CHAPTER = "end_chapter";

    // 活动id
    public long id;
    // 活动名称
    public String name;
    // 活动类型
    public String type;


    public String bookId;

    public String iconUrl;

    public String imageIcon;

    public String imagePic;

    /**
     * 阅读器中每章显示的pendant引导语图片URL
     */
    public String pictureUrl;

    /**
     * URL直跳链接
     */
    public String linkUrl;

    public long startTime;

    public long endTime;

    /**
     * 开始显示章节
     */
    public int startChapter;

    /**
     * -1, the default when the key is absent, means the campaign runs to the last chapter.
     */
    public int endChapter;

    /**
     * 是否展示活动，后台控制开关
     */
    public boolean isShow;


    /**
     * 为"1"时是业务挂件
     */
    public String pendant_type;

    public String pendant_res;


    /**
     * Only the exact string "1" counts, so an empty pendant_type, which is what parsing gives for
     * a missing key, yields false.
     */
    public boolean isBusinessWidget() {
        return "1".equals(pendant_type);
    }


    /**
     * Inclusive: the moment the clock equals the converted start time already counts as arrived.
     */
    boolean isArrivedStartTime() {
        return ModuleUtils.getServerTimeOrPhoneTime() >= ModuleUtils.convertTimeStampSecToMsec(startTime);
    }

    boolean isArrivedEndTime() {
        return ModuleUtils.getServerTimeOrPhoneTime() >= ModuleUtils.convertTimeStampSecToMsec(endTime);
    }

    /**
     * Only the lower bound decides the result; rewriting -1 to MAX_VALUE is a side effect on the
     * object. Example: startChapter 3, chapterId 3 returns true.
     */
    boolean isArrivedStartChapter(int chapterId) {
        if (endChapter == -1) {
            endChapter = Integer.MAX_VALUE;
        }
        return chapterId >= startChapter;
    }

    /**
     * Both bounds are inclusive. Example: start 3 and end -1 becomes end MAX_VALUE, so chapter 500
     * passes; with start 3 and end 5, chapter 6 fails.
     */
    boolean betweenChapter(int chapterId) {
        if (endChapter == -1) {
            endChapter = Integer.MAX_VALUE;
        }

        return chapterId >= startChapter && chapterId <= endChapter;
    }


    /**
     * Returns null if a put throws. startChapter is stored under "chapter" so that parseJSONObject
     * reads the same field back.
     */
    JSONObject toJSONObject() {

        JSONObject obj = new JSONObject();
        try {
            obj.put(KEY_ID, id);
            obj.put(KEY_NAME, name);
            obj.put(KEY_ACT_TYPE, type);
            obj.put(KEY_START_TIME, startTime);
            obj.put(KEY_END_TIME, endTime);
            obj.put(KEY_CHAPTER, startChapter);
            obj.put(KEY_ICON, iconUrl);
            obj.put(KEY_PIC, pictureUrl);
            obj.put(KEY_IMAGE_ICON, imageIcon);
            obj.put(KEY_IMAGE_PIC, imagePic);
            obj.put(KEY_LINK_URL, linkUrl);
            obj.put(KEY_BOOK_ID, bookId);
            obj.put(IS_SHOW, isShow);
            obj.put(PENDANT_RES, pendant_res);
            obj.put(PENDANT_TYPE, pendant_type);
            obj.put(KEY_END_CHAPTER, endChapter);
        } catch (JSONException e) {
            obj = null;
            e.printStackTrace();
        }

        return obj;
    }


    /**
     * Returns null for a null object or an absent id. Other missing keys do not reject the record:
     * strings become "", times and startChapter become 0, isShow becomes false and endChapter
     * becomes -1.
     */
    static ReadingPendant parseJSONObject(JSONObject obj) {
        ReadingPendant pendant = null;
        if (obj != null) {
            pendant = new ReadingPendant();
            pendant.id = obj.optLong(KEY_ID, DEFAULT_ID);
            pendant.name = obj.optString(KEY_NAME);
            pendant.type = obj.optString(KEY_ACT_TYPE);
            pendant.startTime = obj.optLong(KEY_START_TIME);
            pendant.endTime = obj.optLong(KEY_END_TIME);
            pendant.startChapter = obj.optInt(KEY_CHAPTER);
            pendant.iconUrl = obj.optString(KEY_ICON);
            pendant.pictureUrl = obj.optString(KEY_PIC);
            pendant.imageIcon = obj.optString(KEY_IMAGE_ICON);
            pendant.imagePic = obj.optString(KEY_IMAGE_PIC);
            pendant.linkUrl = obj.optString(KEY_LINK_URL);
            pendant.bookId = obj.optString(KEY_BOOK_ID);
            pendant.isShow = obj.optBoolean(IS_SHOW, false);
            pendant.pendant_res = obj.optString(PENDANT_RES);
            pendant.pendant_type = obj.optString(PENDANT_TYPE);
            pendant.endChapter = obj.optInt(KEY_END_CHAPTER,-1);
            if (pendant.id == DEFAULT_ID) {

                pendant = null;
            }

        }
        return pendant;
    }


}
