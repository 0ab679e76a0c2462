/*
 * Loads the reading pendants of one book for the current user, keeps them in memory and in a
 * per-book file, and picks at most three of them to show for the current chapter. The constructor
 * starts a background load that either requests the list from the server through HttpEventListener
 * or reads the saved file. Both paths end in refreshLocalData, which drops expired entries,
 * rebuilds the shown set and posts a change to the listener through the handler. The source list,
 * the shown map and the changed flag are shared between executor threads, network callbacks and
 * callers, and several entry points synchronize on the instance. drawGift and deleteGift call the
 * server, with deletion removing local entries first, while finish cancels the load request, shuts
 * the executor down and clears memory.
 */
package com.torbedor.iReader.module.business.operate.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.module.ShelfApiUrls;
import com.torbedor.iReader.module.ModuleUtils;
import com.torbedor.iReader.module.business.operate.ReadingPendantPresenter;
import com.torbedor.iReader.module.idriver.net.IHttpListener;
import com.torbedor.iReader.module.proxy.AccountProxy;
import com.torbedor.iReader.module.proxy.MainProxy;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.module.business.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 阅读挂件数据管理器
 *
 */
public class ReadingPendantDataManager {

        /**
         * Set by getShowReadingPendant when the shown map was replaced, and cleared only by
         * notifyDataChanged. A change found in one call is therefore still reported by a later
         * refresh or delete if no notification followed it.
         */
        private boolean isChangedShowData;
        /**
         * 本地缓存文件名
         */
        String mFileName;

        /**
         * 阅读挂件存储管理类，主要是记录显示过的挂件id
         */
        ReadingPendantShowedManager mReadingPendantShowedManager;

        /**
         * Created lazily on first use by getLoadDataType or loadDataFromServer. It decides, per
         * mFileName, whether the server must be asked again, and loadDataFromServer records each
         * server request in it.
         */
        private RequestRecordManager mRequestRecordManager;

        private String mBookId;
        /**
         * Decides in matchDisplayCondition whether normal pendants must also have reached their
         * start chapter.
         */
        private ReadingPendantPresenter.BookType mBookType;
        /**
         * Read from the account in loadData and combined with mBookId into mFileName, so each user
         * keeps separate saved data for the same book.
         */
        private String mUserName;

        /**
         * Fixed pool of ten threads that runs the initial load and every file write. Tasks can run
         * in parallel, so writes submitted one after another need not finish in that order. After
         * finish shuts the pool down, later submit calls throw and are caught at each call site.
         */
        private ExecutorService mExecutorService;

        private NetProxy mNet;
        private MainProxy mMain;
        private AccountProxy mAccount;

        /**
         * Log tag for every message written by this class.
         */
        public static  final String TAG = "readingPendant";
        /** 显示数据个数 **/
        private static final int SHOW_DATA_MAX_SIZE = 3;

        /** 阅读章节 **/
        private int mCurrentChapter;
        /**
         * Channel id returned for the pending pendant-list request, where 0 means none. Only this
         * request is tracked, so finish and a new server load can cancel it; draw and delete
         * requests are never cancelled here.
         */
        private int mHttpChannel;

        /** 资源数据 **/
        List<ReadingPendant> mSourceData = new ArrayList<ReadingPendant>();

        /** 显示的数据 **/
        Map<Long, ReadingPendant> mShowData = new TreeMap<Long, ReadingPendant>(new IdComparatorMap());

        /**
         * Results of getLoadDataType, which pick between a server request and reading the saved
         * file inside the load task.
         */
        private static final int TYPE_LOAD_DATA_FROM_SERVER = 1;
        private static final int TYPE_LOAD_DATA_FROM_LOCAL = 2;

        /**
         * The only message the handler acts on; any other what value is ignored.
         */
        private static final int MSG_DATA_CHANGED = 1;
        /***一键删除**/
        private static final String REMOVE_ALL_READINGPENDANT_DATA = "-1";

        /**
         * Receives the shown list on the handler's thread. It may be null, in which case change
         * messages are handled but go nowhere.
         */
        OnDataChangedListener mOnDataChangedListener;

        //领取挂件返回码
        private static final String RESPONSE_CODE_DRAW_GIFT_NONE = "30001";
        /**
         * Draw-response codes for which the server's own msg text is handed to the callback
         * instead of the local error text.
         */
        private static final String RESPONSE_CODE_DRAW_GIFT_DUPLICATE = "32981";
        /**领取挂件成功提示**/
        String mResultStatusSuccessMsg;
        /**领取挂件失败提示**/
        String mResultStatusErrorMsg;
        /**无网时领取挂件提示**/
        private String mResultStatusNoNetMsg;

        /**
         * Created with the no-argument constructor, so it is bound to the looper of the thread
         * that constructs this manager. notifyDataChanged can run on executor or network threads,
         * and the listener is still called on that looper thread.
         */
        private Handler mHandler = new Handler() {
                public void handleMessage(Message msg) {
                        switch (msg.what) {
                        case MSG_DATA_CHANGED:
                                if(mOnDataChangedListener != null){
                                        // The list is built when the message is handled, not when
                                        // it was sent, so it reflects any changes made in between.
                                        mOnDataChangedListener.OnDataChanged(getShowData());
                                }
                                break;

                        default:
                                break;
                        }
                };
        };

        /**
         * The three draw messages are resolved from the Context up front and kept as strings, so
         * later callbacks need no Context.
         */
        public ReadingPendantDataManager(Context context,String bookId,ReadingPendantPresenter.BookType bookType,int currentChapter) {
                mNet = ProxyFactory.createProxy(NetProxy.class);
                mMain = ProxyFactory.createProxy(MainProxy.class);
                mResultStatusSuccessMsg = context.getString(R.string.readingpendant_draw_gift_success);
                mResultStatusErrorMsg = context.getString(R.string.readingpendant_draw_gift_error);
                mResultStatusNoNetMsg = context.getString(R.string.readingpendant_draw_gift_not_net);
                mAccount = ProxyFactory.createProxy(AccountProxy.class);
                mExecutorService = Executors.newFixedThreadPool(10);
                mBookId = bookId;
                mBookType = bookType;
                // The chapter is set before loadData so that the first refresh after the load
                // already filters by it.
                setCurrentChapter(currentChapter);
                // Returns before any data is loaded. Callers learn of the first shown set only
                // through the listener, which is read when the change message is handled.
                loadData();
        }

        /**
         * Replaces any earlier listener; passing null stops change delivery.
         */
        public void setOnDataChangedListener(OnDataChangedListener listener){
                mOnDataChangedListener = listener;
        }

        /**
         * 按当前章节刷新显示数据
         */
        public synchronized void refresh(int currentChapter){
                // Synchronized so a chapter change cannot interleave with a delete or a local load
                // that rebuilds the same collections. The listener hears of it only if the shown
                // set actually changed or an earlier change is still unreported.
                setCurrentChapter(currentChapter);
                refreshLocalData();
        }


        /**
         * True when any source pendant is held, shown or not. This includes pendants outside the
         * current chapter, and expired ones until the next refresh removes them.
         */
        public boolean isHaveReadingPendantData(){
                if(mSourceData != null&&mSourceData.size()>0){
                        return true;
                }else{
                        return false;
                }
        }

        /**
         *领取阅读挂件
         */
        public void drawGift(final ReadingPendant readingPendant, final OnDrawGiftCallBack back) {
                // A null pendant is reported as RESULT_STATUS_NONE with the error text and a null
                // pendant, and no request is made.
                if (readingPendant == null) {
                        if (back != null) {
                                back.onDrawGift(OnDrawGiftCallBack.RESULT_STATUS_NONE, mResultStatusErrorMsg, null);
                        }
                        return;
                }
                int netType = PluginRely.getNetType();
                // getNetType returns -1 when there is no connection. The draw is then refused
                // locally with RESULT_STATUS_NO_NET.
                if (netType == -1) {
                        // 无网络
                        if (back != null) {
                                back.onDrawGift(OnDrawGiftCallBack.RESULT_STATUS_NO_NET, mResultStatusNoNetMsg, readingPendant);
                        }
                        return;
                }

                // The request carries the user name, the book id and the pendant id as actIds.
                // addSignParam then adds its signing fields to this same map before it is sent.
                final Map<String, String> params = new HashMap<>();
                params.put("usr", mAccount.getUserName());
                params.put("bookId", mBookId);
                params.put("actIds", String.valueOf(readingPendant.id));
                mNet.addSignParam(params);

                // The URL gets the common parameters without signing, because the signature
                // travels in params. The joined string below is built only for logging.
                String url = mNet.appendURLParamNoSign(ShelfApiUrls.drawGiftUrl);
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                        sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                }
                LOG.I(TAG, "drawGift_url:" + url);
                LOG.I(TAG, "drawGift_requestData:" + sb.toString());
                // Every result from here on arrives asynchronously through the listener. Event 0
                // is a failed request and event 5 a string body; other event codes are ignored and
                // produce no callback.
                mNet.getUrlString(url, params, new IHttpListener() {

                        @Override
                        public void onHttpEvent(int what, Object msg) {
                                switch (what) {
                                // A failed request gives RESULT_STATUS_NET_ERROR with the local
                                // error text, and the event is logged afterwards.
                                case 0:
                                        if (back != null) {
                                                back.onDrawGift(OnDrawGiftCallBack.RESULT_STATUS_NET_ERROR, mResultStatusErrorMsg, readingPendant);
                                        }
                                        LOG.I(TAG, "ERROR_drawGift:" + msg.toString());
                                        break;
                                // A null body gives no callback at all.
                                case 5:
                                        if (msg != null) {
                                                LOG.I(TAG, "STRING_drawGift:" + msg.toString());
                                                JSONObject root;
                                                try {
                                                        root = new JSONObject((String) msg);
                                                        // A missing code is read as "-4". That value matches
                                                        // no branch below, so the result is
                                                        // RESULT_STATUS_UNKNOWN_ERROR.
                                                        String code = root.optString("code", String.valueOf(-4));
                                                        if ("0".equals(code)) {
                                                                if (back != null) {
                                                                        back.onDrawGift(OnDrawGiftCallBack.RESULT_STATUS_SUCCESS, mResultStatusSuccessMsg, readingPendant);
                                                                }
                                                        } else if (RESPONSE_CODE_DRAW_GIFT_DUPLICATE.equals(code)
                                                                        || RESPONSE_CODE_DRAW_GIFT_NONE.equals(code)) {
                                                                // The server's msg is used when present, otherwise
                                                                // the local error text.
                                                                String msgResult = root.optString("msg", mResultStatusErrorMsg);
                                                                if (back != null) {
                                                                        back.onDrawGift(OnDrawGiftCallBack.RESULT_STATUS_SERVER_ERROR, msgResult, readingPendant);
                                                                }
                                                        } else {
                                                                if (back != null) {
                                                                        back.onDrawGift(OnDrawGiftCallBack.RESULT_STATUS_UNKNOWN_ERROR, mResultStatusErrorMsg, readingPendant);
                                                                }
                                                        }
                                                } catch (Exception e) {
                                                        // Invalid JSON, or a body that is not a String,
                                                        // lands here and is reported as an unknown error.
                                                        LOG.I(TAG, "ReadingPendantDataManager_Exception" + e.toString());
                                                        if (back != null) {
                                                                back.onDrawGift(OnDrawGiftCallBack.RESULT_STATUS_UNKNOWN_ERROR, mResultStatusErrorMsg, readingPendant);
                                                        }
                                                }
                                        }
                                        break;
                                default:
                                        break;
                                }
                        }
                });
        }

        /**
         * 删除单个挂件
         */
        public void deleteGift(final ReadingPendant readingPendant, final OnDeleteGiftCallBack back) {
                // Wraps the pendant in a one-element list, so both deleteGift forms share the same
                // local removal and request.
                if (readingPendant == null) {
                        if (back != null) {
                                back.OnDeleteGift(OnDeleteGiftCallBack.RESULT_STATUS_NONE, null);
                        }
                        return;
                }

                List<ReadingPendant> list = new ArrayList<>();
                list.add(readingPendant);
                deleteGift(list, back);
        }

        /**
         *一键删除,1先删除本地的数据，2后台删除服务器记录
         */
        public void deleteGift(final List<ReadingPendant> list, final OnDeleteGiftCallBack back) {
                // Null or empty input is reported as RESULT_STATUS_NONE with a null list, and
                // nothing is changed.
                if (list == null || list.isEmpty()) {
                        if (back != null) {
                                back.OnDeleteGift(OnDeleteGiftCallBack.RESULT_STATUS_NONE, null);
                        }
                        return;
                }

                // Local removal happens first, without refilling the shown set from the source, so
                // the shown set shrinks. It is not undone for any later result, including no
                // network or a server error.
                deleteDataSourceDataAndShowData(list, false);

                // With no connection the callback gets RESULT_STATUS_NO_NET and the same list,
                // although the entries are already gone locally.
                int netType = PluginRely.getNetType();
                if (netType == -1) {
                        // 无网络
                        if (back != null) {
                                back.OnDeleteGift(OnDeleteGiftCallBack.RESULT_STATUS_NO_NET, list);
                        }
                        return;
                }

                // Joins the ids with commas; for example, ids 3 and 8 give "3,8". The loop stops
                // at the first null element.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < list.size(); i++) {
                        ReadingPendant r = list.get(i);
                        if (r == null) {
                                break;
                        }

                        if (i < list.size() - 1) {
                                sb.append(r.id).append(",");
                        } else {
                                sb.append(r.id);
                        }
                }

                // The book id and the joined ids are appended as plain query parameters, and the
                // request uses the NET_ONLY cache mode.
                String url = ShelfApiUrls.deleteDataGiftUrl + "?bookId=" + mBookId + "&pendantId=" + sb.toString();
                mNet.getUrlString(url, null, NetProxy.CacheMode.NET_ONLY.getRequstType(), new IHttpListener() {

                        @Override
                        public void onHttpEvent(int what, Object msg) {
                                switch (what) {
                                // Event 0 reports a network error. The callback always receives
                                // the original list, so the caller can tell which pendants were
                                // involved.
                                case 0:
                                        if (back != null) {
                                                back.OnDeleteGift(OnDeleteGiftCallBack.RESULT_STATUS_NET_ERROR, list);
                                        }
                                        LOG.I(TAG, "ERROR_deleteGift:" + msg.toString());
                                        break;
                                case 5:
                                        if (msg != null) {
                                                JSONObject root;
                                                try {
                                                        root = new JSONObject((String) msg);
                                                        String code = root.optString("code", String.valueOf(-4));
                                                        // Any code other than "0" is a server error here,
                                                        // including a missing code read as "-4". Unlike
                                                        // drawGift, no server message is passed on.
                                                        if ("0".equals(code)) {
                                                                if (back != null) {
                                                                        back.OnDeleteGift(OnDeleteGiftCallBack.RESULT_STATUS_SUCCESS, list);
                                                                }
                                                        } else {
                                                                if (back != null) {
                                                                        back.OnDeleteGift(OnDeleteGiftCallBack.RESULT_STATUS_SERVER_ERROR, list);
                                                                }
                                                        }
                                                } catch (Exception e) {
                                                        // A body that cannot be parsed, or is not a String,
                                                        // is reported as an unknown error.
                                                        if (back != null) {
                                                                back.OnDeleteGift(OnDeleteGiftCallBack.RESULT_STATUS_UNKNOWN_ERROR, list);
                                                        }
                                                        LOG.I(TAG, "ReadingPendantDataManager_Exception" + e.toString());
                                                }
                                                LOG.I(TAG, "STRING_deleteGift:" + msg.toString());
                                        }
                                        break;
                                default:
                                        break;
                                }
                        }
                });

        }

        /**
         * Removes one pendant locally only, with no server request. It then refills the shown set
         * so another candidate can take the freed place. Null input does nothing.
         */
        public void deleteSourceShowDataAndRefreshShowData(ReadingPendant readingPendant){
                if(readingPendant != null){
                        List<ReadingPendant> list = new ArrayList<>();
                        list.add(readingPendant);
                        deleteDataSourceDataAndShowData(list,true);
                }
        }

        /**
         * 删除现在的数据，包括源数据
         * @param list
         * @param isNeedShow 是否更新显示的数据，true 直接从数据源中刷出要显示的数据
         */
        public synchronized void deleteDataSourceDataAndShowData(List<ReadingPendant> list,boolean isNeedShow){
                // Both removals run before any refill or notification, so the refill sees the
                // source without the deleted pendants.
                boolean isChangeSource = deleteDataFromSource(list);
                boolean isChangeShow = deleteDataFromShow(list);//对显示集中的记录删除
                if(isNeedShow){
                        getShowReadingPendant();
                }

                // The pending flag is also checked, because a refill or an earlier unreported
                // change may have set it even when nothing was removed from the shown map.
                if(isChangeShow||isChangedShowData){
                        notifyDataChanged();
                }
                //2更新到本地缓存中
                if(isChangeSource
                                &&!mExecutorService.isShutdown()){
                        // A copy is handed to the task, so later edits to mSourceData on other
                        // threads do not change what is written. Nothing is written when no source
                        // entry matched.
                        final List<ReadingPendant> sourceData = new ArrayList<>(mSourceData);
                        try {
                                mExecutorService.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                                ReadingPendantManager.updateDataToFile(sourceData,mFileName);
                                        }
                                });
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                }
        }

        /**
         * Synchronized with the other mutators. After shutdown, submit calls throw and are caught,
         * so later deletes only change memory; tasks already submitted still run.
         */
        public synchronized void finish(){
                // Cancels the pendant-list request so its callback does not refill the collections
                // cleared below.
                if (mHttpChannel > 0) {
                        mNet.cancelHttpChannel(mHttpChannel);
                        mHttpChannel = 0;
                }
                if(mExecutorService != null){
                        mExecutorService.shutdown();
                }
                // Also calls clear on the shown-id and request-record managers when they exist.
                clearData();
        }

        /**
         * 加载数据：根据请求记录决定从服务器或本地加载
         */
        private void loadData() {
                // The file name is fixed here from the book id and the current user name. It keys
                // the saved list, the request record and the shown-id store for the lifetime of
                // this manager.
                mUserName = mAccount.getUserName();
                mFileName = ModuleUtils.getSaveDataFileName(mBookId, mUserName);
                try {
                        // The decision and whichever load follows run on an executor thread, so
                        // the constructor returns without waiting for either.
                        mExecutorService.submit(new Runnable() {

                                @Override
                                public void run() {
                                        switch (getLoadDataType()) {
                                        case TYPE_LOAD_DATA_FROM_SERVER:
                                                loadDataFromServer();
                                                break;
                                        case TYPE_LOAD_DATA_FROM_LOCAL:
                                                loadDataFromLocal();
                                                break;

                                        default:
                                                break;
                                        }
                                }
                        });
                } catch (Exception e) {
                        e.printStackTrace();
                }

        }

        /**
         * Asks the request record for this file name whether a server request is due; any other
         * answer means reading the saved file. The record manager is created here on first use.
         */
        final int getLoadDataType() {
                if (mRequestRecordManager == null) {
                        mRequestRecordManager = new RequestRecordManager();
                }
                if (mRequestRecordManager.isNeedRequestServer(mFileName)) {
                        return TYPE_LOAD_DATA_FROM_SERVER;
                } else {
                        return TYPE_LOAD_DATA_FROM_LOCAL;
                }
        }

        final void loadDataFromServer() {
                // With no connection nothing is loaded, not even the saved file, and no change is
                // reported for this load.
                final int netType = PluginRely.getNetType();
                if (netType != -1) {
                        // A request still in flight is cancelled first, so at most one
                        // pendant-list request is pending.
                        if (mHttpChannel > 0) {
                                mNet.cancelHttpChannel(mHttpChannel);
                                mHttpChannel = 0;
                        }
                        // The request is recorded before it is sent, so the record exists even if
                        // the request later fails.
                        RequestRecord rr = new RequestRecord(mFileName);
                        if (mRequestRecordManager == null) {
                                mRequestRecordManager = new RequestRecordManager();
                        }
                        mRequestRecordManager.add(rr);

                        String url= ShelfApiUrls.giftExpireUrl + "?bookId=" + mBookId;
                        String onlineUrl = mNet.appendURLParamNoSign(url);
                        // The channel id is kept so that finish, or the next server load, can
                        // cancel this request.
                        mHttpChannel = mNet.getUrlString(onlineUrl, null, NetProxy.CacheMode.NET_ONLY.getRequstType(), new HttpEventListener());
                        LOG.I(TAG, "loadDataFromServer_url:" + onlineUrl);
                }
        }

        /**
         * Entries read from the file are appended to whatever the source list already holds. The
         * whole list is then sorted by id, highest first, an order that getShowReadingPendant
         * relies on.
         */
        final synchronized void loadDataFromLocal() {
                List<ReadingPendant> list = ReadingPendantManager.getDataFromFile(mFileName);
                if (list != null) {
                        mSourceData.addAll(list);
                        Collections.sort(mSourceData, new IdComparator());
                }
                // Runs even when the file gave nothing, so expired entries are still dropped and
                // the shown set is rebuilt.
                refreshLocalData();
        }

        /**
         * Static and synchronized on the class, so it does not exclude instance methods that hold
         * an instance's lock. The value "-1" deletes every file in the data directory; any other
         * value deletes that one file.
         */
        public static synchronized void removeReadingPendantFile(String fileName){
                if(REMOVE_ALL_READINGPENDANT_DATA.equals(fileName)){
                        ModuleUtils.deleteFilesInDirectory(ModuleUtils.getDataDir());
                }else{
                        ModuleUtils.delete(ModuleUtils.getDataFilePath(fileName));
                }

        }

        /**
         *返回当前显示的数据
         */
        final List<ReadingPendant> getShowData(){
                // Returns a new list in the map's order, highest id first, so callers cannot
                // change the shown map through it.
                return new ArrayList<>(mShowData.values());
        }

        /**
         * Order matters: expired entries leave the source and the shown map before the refill, so
         * the refill never keeps or picks one. Notification happens only if the shown set changed
         * now, or changed earlier without a notification.
         */
        private void refreshLocalData() {
                checkSourceDataIsExpired();
                checkShowDataIsExpired();
                getShowReadingPendant();
                if (isChangedShowData) {
                        notifyDataChanged();
                }
        }

        /**
         *检测本地数据是否过期，是否要删除处理
         */
        private void checkSourceDataIsExpired() {
                // Expired entries are removed only from memory. The saved file keeps them until
                // the source list is next written.
                if ( mSourceData != null&&!mSourceData.isEmpty()) {
                        Iterator<ReadingPendant> iterator = mSourceData.iterator();
                        while (iterator.hasNext()) {
                                ReadingPendant readingPendant = iterator.next();
                                if (readingPendant.isArrivedEndTime()) {
                                        iterator.remove();
                                        // 数据过期了
                                        // 结束时间已到
                                }
                        }
                }
        }

        /**
         * Removes shown entries whose end time has passed, without touching the source list.
         */
        private void checkShowDataIsExpired(){
                Iterator<Map.Entry<Long, ReadingPendant>> iterator = mShowData.entrySet().iterator();
                while (iterator.hasNext()) {
                        Map.Entry<Long, ReadingPendant> entry = iterator.next();
                        if (entry.getValue().isArrivedEndTime()) {
                                iterator.remove();
                        }
                }
        }

        /**
         *1我们数据展示最大是3个，因此显示集固定。
         *2选择为起始元素固定选择最新的那一个
         */
        private void getShowReadingPendant() {
                // Candidates are collected in a fresh map ordered like mShowData, so the result
                // can be compared with the current shown set as a whole.
                Map<Long, ReadingPendant> tempmap = new TreeMap<Long, ReadingPendant>(new IdComparatorMap());
                ReadingPendant readingPendant = null;
                // The source is sorted by id, highest first, so the loop takes the highest
                // qualifying ids and stops once three are found. For example, take source ids 12,
                // 9, 7 and 4 at chapter 5: if business pendant 12 does not cover chapter 5 and 9,
                // 7 and 4 qualify, the shown set becomes 9, 7 and 4.
                for (int i = 0; i < mSourceData.size() && tempmap.size() < SHOW_DATA_MAX_SIZE; i++) {
                        readingPendant = mSourceData.get(i);
                        if(mReadingPendantShowedManager == null){
                                mReadingPendantShowedManager = new ReadingPendantShowedManager();
                        }
                        // Business pendants must cover the current chapter and be within their
                        // time window on every pass. Having been shown before gives them nothing.
                        if(readingPendant != null && readingPendant.isBusinessWidget()){
                                if(matchBusinessDisplayCondition(readingPendant, getCurrentChapter())){
                                        tempmap.put(readingPendant.id, readingPendant);
                                }
                        }else{
                                // A normal pendant recorded as already shown for this file stays
                                // eligible without meeting the chapter or start-time test again.
                                // Any other normal pendant must meet matchDisplayCondition.
                                if (mReadingPendantShowedManager.contains(mFileName, readingPendant.id)
                                                || matchDisplayCondition(readingPendant, getCurrentChapter())) {
                                        tempmap.put(readingPendant.id, readingPendant);
                                }

                        }
                }
                // Map equality compares the key and value pairs, so an identical selection leaves
                // mShowData and the flag untouched.
                if(!mShowData.equals(tempmap)){
                        mShowData.clear();
                        mShowData.putAll(tempmap);
                        isChangedShowData = true;
                }
                // The shown ids are persisted whenever the flag is set, which also covers a change
                // found earlier but not yet notified.
                if(isChangedShowData){
                        final Map<Long, ReadingPendant> showData = new TreeMap<Long, ReadingPendant>(mShowData);
                        try {
                                // Persisting the shown ids runs on the executor so the caller is
                                // not blocked by file work. The task writes mShowData as it was
                                // when it was submitted.
                                mExecutorService.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                                if(mReadingPendantShowedManager == null){
                                                        mReadingPendantShowedManager = new ReadingPendantShowedManager();
                                                }
                                                mReadingPendantShowedManager.add(mFileName,showData);
                                        }
                                });
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                }
        }

        /**
         *从源数据中删除
         */
        private boolean deleteDataFromSource(final List<ReadingPendant> list){
                if(list == null||list.isEmpty()){
                        return false;
                }

                // Matches by id, not by object, and removes every source entry with that id,
                // duplicates included. The result decides whether the file is rewritten.
                boolean isDeleted = false;
                if(mSourceData != null&&!mSourceData.isEmpty()){
                        for (ReadingPendant pendant : list) {
                                Iterator<ReadingPendant> it = mSourceData.iterator();
                                while (it.hasNext()) {

                                        if (it.next().id == pendant.id) {
                                                it.remove();
                                                isDeleted = true;
                                        }
                                }
                        }
                }
                return isDeleted;
        }

        /**
         *删除显示的数据
         */
        private boolean deleteDataFromShow(final List<ReadingPendant> list){
                // Removes by id key and returns true only if a shown entry was actually removed.
                if(list == null||list.isEmpty()){
                        return false;
                }

                boolean isDeleted = false;
                if(mShowData != null&&!mShowData.isEmpty()){
                        for (ReadingPendant pendant : list) {
                                if(mShowData.remove(pendant.id) != null){
                                        isDeleted = true;
                                }
                        }
                        // The removal from the shown-id store is submitted whenever the shown map
                        // was not empty, even if none of the given ids was in it. The store is
                        // therefore asked to drop all of the given ids.
                        try {
                                mExecutorService.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                                if(mReadingPendantShowedManager == null){
                                                        mReadingPendantShowedManager = new ReadingPendantShowedManager();
                                                }
                                                mReadingPendantShowedManager.remove(mFileName,list);
                                        }
                                });
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                }
                return isDeleted;
        }

        /**
         * Empties the in-memory source and shown collections and leaves the saved file as it is.
         */
        private void clearData() {
                if (mSourceData != null) {
                        mSourceData.clear();
                }
                if (mShowData != null) {
                        mShowData.clear();
                }
                if(mReadingPendantShowedManager != null){
                        mReadingPendantShowedManager.clear();
                }
                if (mRequestRecordManager != null) {
                        mRequestRecordManager.clear();
                }
        }

        /**
         * Clears the flag before posting, so each change is reported once. The handler builds the
         * list later, on its own thread.
         */
        private void notifyDataChanged() {
                isChangedShowData = false;
                mHandler.sendEmptyMessage(MSG_DATA_CHANGED);
        }

        /**
         * 是否满足普通挂件的显示条件
         * @param readingPendant
         * @param currentChapter
         * @return
         */
        private boolean matchDisplayCondition(ReadingPendant readingPendant,int currentChapter) {
                // For normal pendants, LOCAL books check only the time window, while OFFICIAL
                // books also require that the start chapter has been reached. Any other book type,
                // or a null pendant, never matches.
                if(readingPendant == null){
                        return false;
                }

                // 匹配位置
                boolean isMatch = false;
                if (mBookType == ReadingPendantPresenter.BookType.LOCAL) {
                        isMatch = readingPendant.isArrivedStartTime()&&!readingPendant.isArrivedEndTime() ;
                } else if (mBookType == ReadingPendantPresenter.BookType.OFFICIAL) {
                        isMatch = readingPendant.isArrivedStartTime()&&!readingPendant.isArrivedEndTime()
                                        &&readingPendant.isArrivedStartChapter(currentChapter);
                }

                return isMatch;
        }

        /**
         * 是否满足商业挂件的显示条件
         * @param readingPendant
         * @param currentChapter
         * @return
         */
        private boolean matchBusinessDisplayCondition(ReadingPendant readingPendant,int currentChapter) {
                // Business pendants must satisfy betweenChapter for the current chapter as well as
                // the time window, whatever the book type.
                if(readingPendant == null){
                        return false;
                }

                return readingPendant.betweenChapter(currentChapter)&&readingPendant.isArrivedStartTime()
                                &&!readingPendant.isArrivedEndTime();
        }

        /**
         * Handles the pendant-list response. An error or a non-zero code passes null to
         * updateDataToFile, and a successful body appends the new pendants and saves them; each
         * handled body or error ends with refreshLocalData. Event 10 passes the response to
         * ModuleUtils for the server time.
         */
        private class HttpEventListener implements IHttpListener {
                @Override
                public void onHttpEvent(int what, Object msg) {
                        switch (what) {
                        // A failed request passes null to updateDataToFile for this file, the same
                        // call used when the server returns no list. The shown set is then rebuilt
                        // from memory.
                        case 0:
                                LOG.I(TAG, "EVENT_ON_ERROR:" + msg.toString());
                                ReadingPendantManager.updateDataToFile(null, mFileName);
                                refreshLocalData();
                                break;
                        case 5:
                                // A null body is ignored without a refresh.
                                if (msg != null) {
                                        LOG.I(TAG, "data:" + msg.toString());
                                        JSONObject root;
                                        try {
                                                root = new JSONObject((String) msg);
                                                if ("0".equals(root.optString("code"))) {

                                                // 信息返回成功

                                                        JSONObject body = root.optJSONObject("body");
                                                        // The expire value from the body, or
                                                        // RequestRecord.CACHE_TIME when it is absent, is
                                                        // stored in shared preferences under
                                                        // request_record_cache_time.
                                                        long expire = body.optLong("expire", RequestRecord.CACHE_TIME);
                                                        mMain.setSpLong("com.torbedor.iReader.SharedPreferences",
                                                                        "request_record_cache_time", expire);

                                                        JSONArray array = body.optJSONArray("list");
                                                        // An empty or missing list is treated like a
                                                        // failure: updateDataToFile gets null, the shown set
                                                        // is rebuilt, and the method returns before the
                                                        // common refresh.
                                                        if (array == null || array.length() == 0) {
                                                                ReadingPendantManager.updateDataToFile(null, mFileName);
                                                                refreshLocalData();
                                                                return;
                                                        }

                                                        List<ReadingPendant> list = new ArrayList<>();
                                                        ReadingPendant readingPendant = null;
                                                        for (int i = 0; i < array.length(); i++) {
                                                                readingPendant = ReadingPendant.parseJSONObject(array.getJSONObject(i));
                                                                // Only parsed entries of type "pendant" that have
                                                                // not reached their end time are kept; the rest are
                                                                // dropped before anything is stored.
                                                                if (readingPendant != null&&!readingPendant.isArrivedEndTime()
                                                                                &&"pendant".equals(readingPendant.type)) {
                                                                        list.add(readingPendant);
                                                                }
                                                        }

                                                        // New entries are appended to the existing source
                                                        // instead of replacing it. The list is then sorted
                                                        // by id, highest first, and written in full to the
                                                        // file on this callback's thread.
                                                        mSourceData.addAll(list);
                                                        Collections.sort(mSourceData, new IdComparator());
                                                        ReadingPendantManager.updateDataToFile(mSourceData, mFileName);
                                                } else {

                                                // 信息返回失败
                                                        ReadingPendantManager.updateDataToFile(null, mFileName);
                                                }
                                        } catch (Exception e) {
                                                // A parse failure is only logged, and the refresh
                                                // below still runs.
                                                LOG.I(TAG, "ReadingPendantDataManager_Exception" + e.toString());
                                        }
                                        refreshLocalData();
                                }
                                break;
                        case 10:
                                ModuleUtils.setServerTimeFromHeader(msg);
                                break;
                        default:
                                break;
                        }
                }
        }

        /**按id降序排列**/
        private class IdComparatorMap implements Comparator<Long>{

                @Override
                public int compare(Long lhs, Long rhs) {
                        // Orders ids from highest to lowest. For example, compare(5, 9) gives
                        // -(int)(5 - 9) = 4, so 9 comes before 5. As the TreeMap comparator, it
                        // also decides which keys count as equal in both maps.
                        return -(int)(lhs-rhs);
                }
        }

        private class IdComparator implements Comparator<ReadingPendant>{

                @Override
                public int compare(ReadingPendant lhs, ReadingPendant rhs) {
                        // Gives the same highest-id-first order for pendants and is used to sort
                        // the source list.
                        return -(int)(lhs.id - rhs.id);
                }
        }

        /**
         * 数据改变监听
         *
         */
        public interface  OnDataChangedListener{
                /**
                 *
                 * @param data 显示的数据
                 */
                void OnDataChanged(List<ReadingPendant> data);
        }

        /**
         * Status codes passed to onDrawGift: 0 for a null pendant, 1 for success, and negative
         * values for no network, a failed request, the two listed server codes and any other
         * result. The pendant is null only with RESULT_STATUS_NONE.
         */
        public interface OnDrawGiftCallBack {
                int  RESULT_STATUS_NONE = 0;
                int  RESULT_STATUS_SUCCESS = 1;
                int  RESULT_STATUS_NO_NET = -1;
                int  RESULT_STATUS_NET_ERROR = -2;
                int  RESULT_STATUS_SERVER_ERROR = -3;
                int  RESULT_STATUS_UNKNOWN_ERROR = -4;

                void onDrawGift(int status,String result,ReadingPendant pendant);
        }

        /**
         * Uses the same numbering as the draw codes. The list is the one passed to deleteGift, and
         * it is null only with RESULT_STATUS_NONE; for every other status the local removal has
         * already happened.
         */
        public interface  OnDeleteGiftCallBack{
                int  RESULT_STATUS_NONE = 0;
                int  RESULT_STATUS_SUCCESS = 1;
                int  RESULT_STATUS_NO_NET = -1;
                int  RESULT_STATUS_NET_ERROR = -2;
                int  RESULT_STATUS_SERVER_ERROR = -3;
                int  RESULT_STATUS_UNKNOWN_ERROR = -4;

                void OnDeleteGift(int status,List<ReadingPendant> list);

        }

        /**
         * Only stores the chapter and logs it. The shown set changes only when refresh or a load
         * calls refreshLocalData afterwards.
         */
        private void setCurrentChapter(int currentChapter){
                if(mCurrentChapter != currentChapter){
                        mCurrentChapter = currentChapter;
                }
                LOG.I(TAG, "mCurrentChapter:" + mCurrentChapter);
        }

        private int getCurrentChapter(){
                return mCurrentChapter;
        }
}
