/*
 * A TextView that is its own click listener. Its label follows the status AppDownloadHelper
 * reports for the WebBarInfo given to setData. A click either opens the installed app and tells
 * the WebBarManager, or starts a download, and then relabels.
 */
package com.torbedor.iReader.module.business.web.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.module.business.web.AppDownloadHelper;
import com.torbedor.iReader.module.business.web.WebBarManager;
import com.torbedor.iReader.module.business.web.bean.WebBarInfo;
import com.torbedor.module.business.R;

/**
 * 下载条的下载按钮，文字随应用的下载状态变化
 */
public class DownloadView extends TextView implements View.OnClickListener {

    private AppDownloadHelper mHelper = new AppDownloadHelper();
    private WebBarInfo mInfo;
    private WebBarManager mProcessor;

    public DownloadView(Context context) {
        this(context, null);
    }

    public DownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setData(WebBarInfo info) {
        mInfo = info;
        updateDownloadStatus();
    }

    public void setProcessor(WebBarManager processor) {
        mProcessor = processor;
    }

    public boolean isAppInstalled() {
        return mInfo != null && mHelper.isAppInstalled(getContext(), mInfo);
    }

    public void updateDownloadStatus() {
        if (mInfo == null) {
            return;
        }
        // Statuses 1, 2, 4 and 6 pick the downloading, paused, install and open strings; any other
        // value, 0 or negative included, shows the download string.
        switch (mHelper.getApkStatus(getContext(), mInfo)) {
            case 1:
                setText(R.string.download_view_downloading);
                break;
            case 2:
                setText(R.string.download_view_paused);
                break;
            case 4:
                setText(R.string.download_view_install);
                break;
            case 6:
                setText(R.string.download_view_open);
                break;
            default:
                setText(R.string.download_view_download);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Without data a click does nothing and the label keeps whatever text it had.
        if (mInfo == null) {
            return;
        }
        if (isAppInstalled()) {
            mHelper.startApp(getContext(), mInfo);
            if (mProcessor != null) {
                // The processor is optional; without one the app still opens and only this notice
                // is skipped.
                mProcessor.onStartApp();
            }
        } else {
            mHelper.download(mInfo, getContext());
        }
        // Re-read after the action, so the label reflects a download just started.
        updateDownloadStatus();
    }
}
