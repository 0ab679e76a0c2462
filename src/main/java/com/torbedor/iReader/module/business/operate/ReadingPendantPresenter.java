/*
 * Connects the reading page to a floating pendant widget and its gift dialog. setBookId turns the
 * book id into a BookType, and almost every public method does nothing unless that type is LOCAL
 * or OFFICIAL. initDataManager must run first: it creates the data manager, which reports pendant
 * lists back through OnDataChanged. The first non-empty list lazily creates the
 * FloatingViewManager, and later lists go to it. Clicking a pendant either opens its business page
 * or shows a gift dialog. A tap on the dialog image draws the gift through the data manager when
 * the image has loaded and the user is logged in, and starts login otherwise.
 */
package com.torbedor.iReader.module.business.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.torbedor.iReader.module.BusinessConstant;
import com.torbedor.iReader.module.ModuleUtils;
import com.torbedor.iReader.module.ImageLoader;
import com.torbedor.iReader.module.business.operate.data.ReadingPendant;
import com.torbedor.iReader.module.business.operate.data.ReadingPendantDataManager;
import com.torbedor.iReader.module.business.operate.view.FloatingViewManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.AccountProxy;
import com.torbedor.iReader.module.proxy.MainProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.module.business.R;

import java.util.List;
import java.util.Map;

/**
 * 阅读挂件
 */
public class ReadingPendantPresenter implements View.OnClickListener, ReadingPendantDataManager.OnDataChangedListener, FloatingViewManager.OnDismissListener, IReadWidget {
    /**
     * Log tag used by every LOG.I call in this class.
     */
    public static final String TAG = "readingPendant";

    private String mBookId;
    /**
     * Starts as UNKNOWN, so the type-gated methods stay no-ops until initDataManager is given an
     * id of zero or above.
     */
    private BookType mBookType = BookType.UNKNOWN;
    /**
     * Created only in initDataManager and only for a supported book; it stays null otherwise, and
     * each caller checks for that.
     */
    private ReadingPendantDataManager mDataManager;
    /**
     * Created lazily by initViewManager, normally on the first non-empty OnDataChanged list.
     */
    private FloatingViewManager mViewManager;
    String mBookName;
    private ViewGroup mParent;
    Activity mContext;
    /**
     * Holds the dialog most recently built by showGiftDialog; dismissGiftDialog clears it, but
     * closeListener only dismisses it and keeps the reference.
     */
    AlertDialog mGiftDialog; // 礼物的弹窗

    MainProxy mMain;
    AccountProxy mAccount;
    /**
     * showGiftDialog resets this to false; it becomes true only once the requested image is
     * displayed, and the image click refuses to draw while it is false.
     */
    public boolean isDialogImageLoadSuccess; // 挂件弹窗图片是否加载成功(默认没有 加载失败)

    public enum BookType {
        /**
         * The int values match the id ranges in setBookId: a negative id is UNKNOWN, zero is LOCAL
         * and a positive id is OFFICIAL.
         */
        UNKNOWN(-1), LOCAL(0), OFFICIAL(1);

        private BookType(int type) {
            this.type = type;
        }

        private int type = -1;

        public int getType() {
            return this.type;
        }
    }

    /**
     * A new instance is passed to the data manager on each drawGift, and its method runs when that
     * request finishes.
     */
    private class DrawGiftCallBack implements ReadingPendantDataManager.OnDrawGiftCallBack {

        /**
         * 领取礼物之后的回调
         *
         * @param readingPendant 挂件数据
         */
        @Override
        public void onDrawGift(int code, String message, ReadingPendant readingPendant) {
            // Runs before the business-widget check, so the progress dialog from drawGift closes
            // for every pendant type.
            PluginRely.hideProgressDialog();
            // 等于业务自己领取没回调
            if (!readingPendant.isBusinessWidget()) {
                // Only RESULT_STATUS_NO_NET keeps the pendant in the shown data. Any other code
                // removes it and refreshes the view.
                if (code != ReadingPendantDataManager.OnDrawGiftCallBack.RESULT_STATUS_NO_NET) { // 代表通过
                    deleteSourceShowDataAndRefreshShowData(readingPendant);
                }
                PluginRely.showToast(message);
            }

        }
    }

    /**
     * Keeps the activity and parent for building views later; the proxies are created once and
     * reused for tracking, night mode, multi-window and account checks.
     */
    public ReadingPendantPresenter(Activity context, ViewGroup parent) {
        mContext = context;
        mParent = parent;
        mMain = ProxyFactory.createProxy(MainProxy.class);
        mAccount = ProxyFactory.createProxy(AccountProxy.class);
    }

    /**
     * Example: "0" gives LOCAL and creates a manager for that page, while "-5" gives UNKNOWN and
     * leaves mDataManager null, so refresh, drawGift and deleteGift do nothing.
     */
    public void initDataManager(String bookId, int pageIndex) {
        setBookId(bookId);
        if (this.isSupportReadingPendant()) {
            mDataManager = new ReadingPendantDataManager(mContext, bookId, mBookType, pageIndex);
            mDataManager.setOnDataChangedListener(this);
            LOG.I(TAG, "initDataManager:" + bookId);
        }
    }

    public void refresh(int pageIndex) {
        if (this.isSupportReadingPendant()) {
            if (mDataManager != null) {
                // New pendant lists for this page come back through OnDataChanged rather than a
                // return value.
                mDataManager.refresh(pageIndex);
            }
        }
    }

    /**
     * 领取礼物
     *
     * @param pendant
     */
    public void drawGift(ReadingPendant pendant) {
        if (this.isSupportReadingPendant()) {
            if (mDataManager != null) {
                // The progress dialog is shown only when the request is actually sent;
                // DrawGiftCallBack hides it.
                PluginRely.showProgressDialog(mContext.getResources().getString(R.string.readingpendant_draw_gift_process));
                mDataManager.drawGift(pendant, new DrawGiftCallBack());
            }
        }
    }

    /**
     * 删除飘窗的礼物回调交给业务
     *
     * @param pendant 挂件信息
     */
    public void deleteGift(ReadingPendant pendant) {
        if (this.isSupportReadingPendant()) {
            if (mDataManager != null) {
                // The delete result is not used here.
                mDataManager.deleteGift(pendant, new ReadingPendantDataManager.OnDeleteGiftCallBack() {
                    @Override
                    public void OnDeleteGift(int status, List<ReadingPendant> data) {
                    }
                });
            }
        }
    }

    /**
     * 忽略领取
     *
     * @param pendants 挂件信息
     */
    public void deleteGift(List<ReadingPendant> pendants) {
        if (this.isSupportReadingPendant()) {
            if (mDataManager != null) {
                // onDismiss calls this with the list the floating view reports as dismissed.
                mDataManager.deleteGift(pendants, new ReadingPendantDataManager.OnDeleteGiftCallBack() {
                    @Override
                    public void OnDeleteGift(int status, List<ReadingPendant> data) {
                    }
                });
            }
        }
    }

    /**
     * 本地的数据中删除挂件, 根据删除的挂件刷新组件主数据; 业务主动领取的时候需要调用
     *
     * @param pendant 挂件礼物
     */
    public void deleteSourceShowDataAndRefreshShowData(ReadingPendant pendant) {
        if (this.isSupportReadingPendant()) {
            if (mDataManager != null) {
                mDataManager.deleteSourceShowDataAndRefreshShowData(pendant);
            }
        }
    }

    public boolean isHaveReadingPendant() { // 先判断是否支持此功能
        if (this.isSupportReadingPendant()) { // 再判断本地是否还存在数据
            // Returns false when no manager exists, for example before initDataManager or for an
            // unsupported book.
            return mDataManager != null ? mDataManager.isHaveReadingPendantData() : false;
        }
        return false;
    }

    @Override
    public void OnDataChanged(List<ReadingPendant> dataList) {
        if (mViewManager != null) {
            mViewManager.setData(dataList);
        } else {
            if (dataList != null && dataList.size() > 0) {
                initViewManager();
                mViewManager.setData(dataList);
            }
        }
    }

    /**
     * 初始化挂件管理
     */
    public void initViewManager() {
        LOG.I(TAG, "initViewManager");
        // Also needs a context and a parent; a second call keeps the existing instance instead of
        // building another.
        if (mContext != null && mParent != null && mViewManager == null) {
            mViewManager = new FloatingViewManager(mContext, mParent);
            mViewManager.setOnClickListener(this);
            mViewManager.setOnDismissListener(this);
        }
    }

    public void showReadingPendantView() {
        LOG.I(TAG, "showReadingPendantView");
        if (this.isSupportReadingPendant()) {
            if (mViewManager != null) {
                // Does nothing until OnDataChanged or initViewManager has created the view
                // manager.
                mViewManager.showFloatView();
            }
        }
    }

    public void hideReadingPendantView() {
        LOG.I(TAG, "hideReadingPendantView");
        if (this.isSupportReadingPendant()) {
            if (mViewManager != null) {
                mViewManager.hideFloatView();
            }
        }
    }

    public void closeMenu() {
        LOG.I(TAG, "closeMenu");
        if (this.isSupportReadingPendant()) {
            if (mViewManager != null) {
                mViewManager.closeMenu();
            }
        }
    }

    public void setBookName(String bookName) {
        this.mBookName = bookName;
    }

    public void setFileName(String fileName) {
    }

    @Override
    public void onClick(View view) {
        // 没网络的时候提示一下
        if (PluginRely.getNetType() == -1) {
            PluginRely.showToast(R.string.readingpendant_draw_gift_not_net);
            return;
        }

        Object tag = view.getTag();
        // Only clicked views tagged with a ReadingPendant are handled; any other tag is ignored.
        if (tag instanceof ReadingPendant) {
            ReadingPendant pendant = (ReadingPendant) tag;

            // Business pendants open pendant_res as a page with the newActivity flag and fade the
            // float view. Every other pendant opens the gift dialog.
            if (pendant.isBusinessWidget()) {
                Bundle bundleExtra = new Bundle();
                bundleExtra.putBoolean("newActivity", true);
                PluginRely.startActivityOrFragment(mContext, pendant.pendant_res, bundleExtra);
                if (mViewManager != null && mViewManager.getFloatView() != null) {
                    mViewManager.getFloatView().startAlphaAnimation();
                }
            } else {
                showGiftDialog(pendant);
            }
            // Click tracking is sent for both branches with a first bEvent argument of true,
            // unlike the dialog-shown event at the end of showGiftDialog.
            Map<String, String> params = new ArrayMap<>();
            params.put("page_type", "reading");
            params.put("page_key", pendant.bookId);
            params.put("cli_res_type", "icon");
            params.put("cli_res_id", String.valueOf(pendant.id));
            params.put("cli_res_name", pendant.name);
            mMain.bEvent(true, params, true);
        }
    }

    @Override
    public void onDismiss(List<ReadingPendant> data) {
        // Null or empty lists are ignored; otherwise the dismissed pendants go to the list form of
        // deleteGift.
        if (data != null && !data.isEmpty()) {
            deleteGift(data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        LOG.I(TAG, "onConfigurationChanged");
        if (this.isSupportReadingPendant()) {
            if (mViewManager != null) {
                // The gift dialog is closed only in multi-window mode, and only when a view
                // manager exists.
                mViewManager.onConfigurationChanged(newConfig);
                // 多窗口模式下关闭礼物弹窗
                if (mMain.isInMultiWindowMode()) {
                    dismissGiftDialog();
                }
            }
        }
    }

    /**
     * 改成非全屏执行此方法
     *
     * @param isMulti 是否是多窗口
     */
    public void onCustomMultiWindowChanged(boolean isMulti) {
        LOG.I(TAG, "onCustomMultiWindowChanged");
        if (this.isSupportReadingPendant()) {
            if (mViewManager != null) {
                // Forwards the multi-window flag to the view manager, which exists only after
                // pendant data has arrived.
                mViewManager.onCustomMultiWindowChanged(isMulti);
            }
        }
    }

    /**
     * 设置 BookID 并判断书籍类型
     *
     * @param bookId
     */
    private void setBookId(String bookId) {
        // The id must be empty or decimal digits within int range. Examples: "123" gives OFFICIAL,
        // "0" gives LOCAL, "-1" gives UNKNOWN and null or "" gives UNKNOWN. A value like "abc"
        // makes Integer.valueOf throw NumberFormatException.
        mBookId = bookId;

        if (TextUtils.isEmpty(mBookId)) {
            mBookType = BookType.UNKNOWN;
        } else {
            int id = Integer.valueOf(mBookId);
            if (id > 0) {
                mBookType = BookType.OFFICIAL;
            } else if (id == 0) {
                mBookType = BookType.LOCAL;    // 本地书
            } else {
                mBookType = BookType.UNKNOWN;  // 未知书
            }
        }
    }

    /**
     * 销毁数据管理
     */
    public void finish() {
        if (mDataManager != null) {
            // Only the data manager is finished; the view manager and any open gift dialog are
            // left as they are.
            mDataManager.finish();
        }
    }

    /**
     * 翻页时关闭菜单
     */
    public void onPaging() {
        // Unlike closeMenu, this does not check the book type, only whether a view manager exists.
        if (mViewManager != null) {
            mViewManager.closeMenu();
        }
    }

    /**
     * 只支持本地书籍和 OFFICIAL 类型的书籍
     */
    private boolean isSupportReadingPendant() {
        // UNKNOWN is the only type rejected, and every public operation except onPaging,
        // initViewManager and dismissGiftDialog checks this first.
        return this.mBookType == BookType.LOCAL || this.mBookType == BookType.OFFICIAL;
    }

    /**
     * 显示领取礼物的弹窗
     *
     * @param pendant 当前点击的礼物
     */
    private void showGiftDialog(final ReadingPendant pendant) {
        // A null pendant returns before anything is inflated.
        if (pendant == null) {
            return;
        }
        ViewGroup giftDialogView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.dialog_gift_info, null);
        // Each call builds a new dialog and overwrites mGiftDialog.
        mGiftDialog = new AlertDialog.Builder(mContext, R.style.Pendant_DrawGift_Dialog).setView(giftDialogView).create();

        // Runs on every dismissal: the shade, the close icon, dismissGiftDialog and after a draw.
        // Each one posts the handler message and sends close tracking with the book name.
        mGiftDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mMain.getCurrentHandler() != null) {
                    // 通知当前界面弹窗已关闭
                    mMain.getCurrentHandler().sendEmptyMessage(920008);
                }

                Map<String, String> params = new ArrayMap<>();
                params.put("page_type", "reading");
                params.put("page_key", pendant.bookId);
                params.put("page_name", mBookName);
                params.put("cli_res_type", "fn_close");
                params.put("cli_res_id", String.valueOf(pendant.id));
                params.put("cli_res_name", pendant.name);
                mMain.bEvent(true, params, true);
            }
        });

        final ImageView giftImage = (ImageView) giftDialogView.findViewById(R.id.gift_pic);
        ImageView closeIm = (ImageView) giftDialogView.findViewById(R.id.pendant_dialog_close);
        View shadeLayout = giftDialogView.findViewById(R.id.pendant_dialog_parent);
        // One listener serves both the shade and the close icon.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGiftDialog != null && mGiftDialog.isShowing()) {
                    mGiftDialog.dismiss();
                }
            }
        };
        shadeLayout.setOnClickListener(closeListener);
        closeIm.setOnClickListener(closeListener);
        String imagePic = pendant.imagePic;
        // 默认没有成功
        isDialogImageLoadSuccess = false;

        // 默认显示底图
        if (mMain.enableNight()) {
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.draw_gift_dailog_default);
            drawable.setColorFilter(ModuleUtils.getNightModeColorFilter());
            giftImage.setImageDrawable(drawable);
        } else {
            giftImage.setImageResource(R.drawable.draw_gift_dailog_default);
        }

        String fileName = mMain.getCacheDir() + imagePic.hashCode();

        // The URL tag lets the callback drop a result whose url no longer matches this ImageView,
        // and recycled bitmaps are dropped as well.
        giftImage.setTag(R.id.bitmap_str_key, imagePic);
        ImageLoader.loadImageQuick(imagePic, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onSuccess(Bitmap bitmap, String url, boolean memoryCache) {
                if (!ModuleUtils.isRecycle(bitmap) && url.equals(giftImage.getTag(R.id.bitmap_str_key))) {
                    if (mMain.enableNight()) {
                        Drawable drawable = new BitmapDrawable(bitmap);
                        drawable.setColorFilter(ModuleUtils.getNightModeColorFilter());
                        giftImage.setImageDrawable(drawable);
                    } else {
                        giftImage.setImageBitmap(bitmap);
                    }
                    // Set only after a bitmap is actually displayed, which is what allows the
                    // image click to draw.
                    ReadingPendantPresenter.this.isDialogImageLoadSuccess = true;
                }
            }

            @Override
            public void onError(Exception e, String url, Drawable errorDrawable) {
                // On error the placeholder stays and the flag stays false, so a tap shows the
                // no-network toast.
                LOG.I("error", e.toString());
            }
        });


        giftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.I(TAG, "onClick");
                // Clicks rejected by ModuleUtils.inQuickClick are ignored entirely, including
                // their tracking.
                if (!ModuleUtils.inQuickClick()) {
                    Map<String, String> params = new ArrayMap<>();
                    params.put("page_type", "reading");
                    params.put("page_key", pendant.bookId);
                    params.put("cli_res_type", "window");
                    params.put("cli_res_id", String.valueOf(pendant.id));
                    params.put("cli_res_name", pendant.name);
                    mMain.bEvent(true, params, true);

                    // 判断一下是否加载成功,成功了就可以领
                    if (!isDialogImageLoadSuccess) {
                        dismissGiftDialog();
                        PluginRely.showToast(R.string.readingpendant_draw_gift_not_net); // 没网的时候提示一下
                        return;
                    }

                    // 已登录则领取
                    if (mAccount.hasAccount() && mAccount.hasToken()) {
                        drawGift(pendant);
                        dismissGiftDialog();
                    } else { // 没有账号的时候 则去登录
                        try {
                            // The login activity class is loaded by name through the activity's
                            // class loader; if it cannot be found, the trace is printed and
                            // nothing else happens.
                            Intent intent = new Intent(mContext, mContext.getClassLoader().loadClass("com.torbedor.iReader.account.Login.ui.LoginActivity"));
                            // The request code is how the login result is told apart in the
                            // activity's onActivityResult.
                            mContext.startActivityForResult(intent, BusinessConstant.CODE_LOGIN_ACTIVITY);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        mGiftDialog.show();
        // In multi-window mode the dialog window width is set to the activity's decor view width
        // after showing.
        if (mMain.isInMultiWindowMode()) {
            int decorWidth = mContext.getWindow().getDecorView().getWidth();
            WindowManager.LayoutParams lp = mGiftDialog.getWindow().getAttributes();
            lp.width = decorWidth;
            mGiftDialog.getWindow().setAttributes(lp);
            LOG.I(TAG, "decorWidth:" + decorWidth);
        }

        Map<String, String> params = new ArrayMap<>();
        params.put("page_type", "reading");
        params.put("page_key", pendant.bookId);
        params.put("cli_res_type", "window");
        params.put("cli_res_id", String.valueOf(pendant.id));
        params.put("cli_res_name", pendant.name);
        // Dialog-shown tracking, sent with a first bEvent argument of false unlike the click
        // events above.
        mMain.bEvent(false, params, true);
    }

    /**
     * 取消领取礼物的弹窗
     */
    public void dismissGiftDialog() {
        // The reference is cleared after dismissing, so later calls do nothing until
        // showGiftDialog builds a new dialog.
        if (mGiftDialog != null) {
            mGiftDialog.dismiss();
            mGiftDialog = null;
        }
    }
}
