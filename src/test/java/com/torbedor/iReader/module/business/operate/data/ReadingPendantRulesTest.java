/*
 * Tests of ReadingPendantDataManager and its record managers below the view layer. They cover
 * which pendants are kept and shown by time, chapter, type and business range, and how the request
 * cache expires. They also check what claims and deletes answer, and which shown pendants are
 * kept. Every data change replaces shown with that change's ids, so each assertion sees only the
 * latest callback.
 */
package com.torbedor.iReader.module.business.operate.data;

import static com.torbedor.iReader.module.PluginHost.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.torbedor.iReader.module.ModuleUtils;
import com.torbedor.iReader.module.business.operate.ReadingPendantPresenter.BookType;
import com.torbedor.iReader.plugin.PluginRely;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReadingPendantRulesTest {
    Context context;
    /**
     * Null at the start of each test, since JUnit makes a new instance per test; manager() waits
     * until the first callback fills it.
     */
    List<Long> shown;

    @Before
    public void setUp() {
        login("reader2");
        context = PluginRely.getAppContext();
    }

    ReadingPendantDataManager manager(String book, BookType type, int chapter) throws Exception {
        ReadingPendantDataManager manager = new ReadingPendantDataManager(context, book, type, chapter);
        manager.setOnDataChangedListener(data -> {
            shown = new ArrayList<>();
            for (ReadingPendant pendant : data) {
                shown.add(pendant.id);
            }
        });
        idleUntil(() -> shown != null);
        return manager;
    }

    @Test
    public void displayChoiceByTimeChapterAndBusinessRange() throws Exception {
        serve("{\"1001\":[" + pendant(1, 1, -60, 3600, "") + "," + pendant(2, 1, -60, 3600, "") + ","
                + pendant(3, 1, -60, 3600, "") + "," + pendant(4, 1, -60, 3600, "") + ","
                + pendant(5, 1, 600, 3600, "") + "," + pendant(6, 1, -3600, -60, "") + ","
                + pendant(7, 1, -60, 3600, ",\"act_type\":\"close_gift\"") + ","
                + pendant(8, 9, -60, 3600, "") + ","
                + pendant(9, 2, -60, 3600, ",\"pendant_type\":\"1\",\"end_chapter\":3") + "]}");
        // not started (5), ended (6), not a pendant (7), chapter not reached (8), business out of range (9)
        ReadingPendantDataManager manager = manager("1001", BookType.OFFICIAL, 1);
        // Of the live chapter-1 pendants 1 to 4, the three highest ids show, newest first.
        assertEquals(Arrays.asList(4L, 3L, 2L), shown);
        // The source keeps not-yet-started 5, chapter-9 pendant 8 and business 9, drops ended 6
        // and close_gift 7, and is sorted by id descending.
        assertEquals(Arrays.asList(9L, 8L, 5L, 4L, 3L, 2L, 1L), ids(manager.mSourceData));

        // subList(3, 7) of 9,8,5,4,3,2,1 is 4,3,2,1, leaving 9, 8 and 5.
        manager.deleteDataSourceDataAndShowData(new ArrayList<>(manager.mSourceData.subList(3, 7)), true);
        // Chapter 2 is inside business pendant 9's range of 2 to 3; at chapter 4 it falls out,
        // while 8 waits for chapter 9 and 5 has not started.
        manager.refresh(2);
        idleUntil(() -> shown.equals(Arrays.asList(9L)));
        manager.refresh(4);
        idleUntil(() -> shown.isEmpty());
        manager.refresh(9);
        idleUntil(() -> shown.equals(Arrays.asList(8L)));
        manager.refresh(1);   // once shown, an official pendant stays
        settle(200);
        assertEquals(Arrays.asList(8L), shown);
    }

    @Test
    public void chapterChangeWhileTheCachedFileLoads() throws Exception {
        String file = ModuleUtils.getSaveDataFileName("1001", "reader2");
        List<ReadingPendant> cached = new ArrayList<>();
        // A large file keeps the read going while refresh is being called.
        for (int id = 1; id <= 20000; id++) {
            cached.add(ReadingPendant.parseJSONObject(new JSONObject(pendant(id, 1, -60, 3600, ""))));
        }
        ReadingPendantManager.updateDataToFile(cached, file);
        // The request record marks the cache as fresh, so the manager reads the file instead of
        // asking the server.
        new RequestRecordManager().add(new RequestRecord(file));
        ReadingPendantDataManager manager = new ReadingPendantDataManager(context, "1001", BookType.OFFICIAL, 1);
        for (long end = System.currentTimeMillis() + 5000; manager.getShowData().isEmpty() && System.currentTimeMillis() < end; ) {
            manager.refresh(1);   // the reader pages on while the pool thread reads the file
        }
        // Refreshes during loading must lose nothing: the top three ids show and all 20000 entries
        // stay in the source.
        assertEquals(Arrays.asList(20000L, 19999L, 19998L), ids(manager.getShowData()));
        assertEquals(20000, manager.mSourceData.size());
    }

    @Test
    public void requestRecordPeriod() throws Exception {
        String file = ModuleUtils.getSaveDataFileName("1001", "reader2");
        RequestRecordManager records = new RequestRecordManager();
        assertTrue(records.isNeedRequestServer(file));
        records.add(new RequestRecord(file));
        // A new manager reads the saved record, so the record persists across instances.
        assertFalse(new RequestRecordManager().isNeedRequestServer(file));

        RequestRecord old = new RequestRecord(file);
        // An age of CACHE_TIME, plus the few ms the test has taken, already counts as expired.
        old.mRequestTime -= RequestRecord.CACHE_TIME;
        assertTrue(old.isExpire());
        RequestRecord missing = RequestRecord.parseJSONObject(new JSONObject("{\"fileName\":\"x\"}"));
        // A record without a request time is expired.
        assertTrue(missing.isExpire());

        // an expired record is dropped and the book's cached file goes with it when records are saved
        ReadingPendantManager.updateDataToFile(Arrays.asList(ReadingPendant.parseJSONObject(new JSONObject(pendant(1, 1, -60, 3600, "")))), "old");
        RequestRecordManager expiring = new RequestRecordManager();
        RequestRecord stale = new RequestRecord("old");
        // A request time of 1 ms is far past CACHE_TIME, so once the records are saved the file
        // named old reads empty and the server is asked again.
        stale.mRequestTime = 1;
        expiring.add(stale);
        assertTrue(ReadingPendantManager.getDataFromFile("old").isEmpty());
        assertTrue(new RequestRecordManager().isNeedRequestServer("old"));
    }

    @Test
    public void claimAnswerCodes() throws Exception {
        serve("{\"1001\":[" + pendant(1, 1, -60, 3600, "") + "]}");
        ReadingPendantDataManager manager = manager("1001", BookType.OFFICIAL, 1);
        ReadingPendant pendant = manager.mSourceData.get(0);
        ReadingPendant absent = ReadingPendant.parseJSONObject(new JSONObject(pendant(77, 1, -60, 3600, "")));
        Map<Integer, String> answers = new HashMap<>();

        manager.drawGift(pendant, (status, msg, p) -> answers.put(1, status + " " + msg));
        idleUntil(() -> answers.containsKey(1));
        manager.drawGift(pendant, (status, msg, p) -> answers.put(2, status + " " + msg));
        idleUntil(() -> answers.containsKey(2));
        manager.drawGift(absent, (status, msg, p) -> answers.put(3, status + " " + msg));
        idleUntil(() -> answers.containsKey(3));
        // Answers 4 and 5 are asserted without waiting, so a null pendant and a missing network
        // must be answered within the drawGift call.
        manager.drawGift(null, (status, msg, p) -> answers.put(4, status + " " + msg));
        network(-1);
        manager.drawGift(pendant, (status, msg, p) -> answers.put(5, status + " " + msg));

        assertEquals("1 领取成功", answers.get(1));
        // A second claim of the same pendant and a claim of an unknown pendant both answer -3,
        // each with its own message.
        assertEquals("-3 已经领取过了", answers.get(2));
        assertEquals("-3 活动不存在", answers.get(3));
        assertEquals("0 领取失败，请稍后重试", answers.get(4));
        assertEquals("-1 网络不可用，请检查网络后重试", answers.get(5));
        // Only claims 1 to 3 reach the server; the one extra request counted is the list load made
        // by manager().
        assertEquals(3, SERVER.requests().size() - 1);
    }

    @Test
    public void deleteDropsLocallyFirstThenOnTheServer() throws Exception {
        serve("{\"1001\":[" + pendant(1, 1, -60, 3600, "") + "," + pendant(2, 1, -60, 3600, "") + "," + pendant(3, 1, -60, 3600, "") + "]}");
        ReadingPendantDataManager manager = manager("1001", BookType.OFFICIAL, 1);
        List<Integer> statuses = new ArrayList<>();
        // mSourceData is sorted by id descending, so get(0) is pendant 3, as the pendantId=3 in
        // the request confirms.
        manager.deleteGift(manager.mSourceData.get(0), (status, list) -> statuses.add(status));
        idleUntil(() -> statuses.size() == 1);
        assertEquals(Integer.valueOf(1), statuses.get(0));
        assertEquals(Arrays.asList(2L, 1L), shown);
        assertTrue(SERVER.requests().get(SERVER.requests().size() - 1).contains("pendantId=3"));

        network(-1);
        manager.deleteGift(new ArrayList<>(manager.mSourceData), (status, list) -> statuses.add(status));
        // Offline, status -1 arrives within the call, yet the data is already gone locally.
        assertEquals(Integer.valueOf(-1), statuses.get(1));
        assertFalse(manager.isHaveReadingPendantData());
        manager.deleteGift(new ArrayList<ReadingPendant>(), (status, list) -> statuses.add(status));
        // An empty list answers 0.
        assertEquals(Integer.valueOf(0), statuses.get(2));
        // The cached file is waited for, so it may empty after the call returns.
        idleUntil(() -> ReadingPendantManager.getDataFromFile(manager.mFileName).isEmpty());
    }

    @Test
    public void showedRecord() throws Exception {
        ReadingPendant live = ReadingPendant.parseJSONObject(new JSONObject(pendant(1, 1, -60, 3600, "")));
        ReadingPendant ended = ReadingPendant.parseJSONObject(new JSONObject(pendant(2, 1, -3600, -60, "")));
        Map<Long, ReadingPendant> shownNow = new HashMap<>();
        shownNow.put(1L, live);
        shownNow.put(2L, ended);
        new ReadingPendantShowedManager().add("book", shownNow);

        ReadingPendantShowedManager reread = new ReadingPendantShowedManager();
        assertTrue(reread.contains("book", 1));
        assertFalse(reread.contains("book", 2));   // ended entries are pruned when saved
        // Entries are kept per book, so the same id under another book is absent.
        assertFalse(reread.contains("other", 1));
        reread.remove("book", Arrays.asList(live));
        assertFalse(new ReadingPendantShowedManager().contains("book", 1));
        // A pendant without an id parses to null.
        assertNull(ReadingPendant.parseJSONObject(new JSONObject("{\"name\":\"no id\"}")));
    }

    /**
     * Maps pendants to their ids, keeping their order.
     */
    static List<Long> ids(List<ReadingPendant> pendants) {
        List<Long> ids = new ArrayList<>();
        for (ReadingPendant pendant : pendants) {
            ids.add(pendant.id);
        }
        return ids;
    }
}
