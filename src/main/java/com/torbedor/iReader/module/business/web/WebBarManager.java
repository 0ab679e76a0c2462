/*
 * Builds and drives an optional download bar laid over a web page container, from JSON carried in
 * the page's launch bundle. `create` parses the data and inflates the bar, which stays hidden
 * until the page finishes loading and hides again on refresh. Each time the owning fragment
 * resumes, the bar's download status is refreshed; once `onStartApp` has been called and the app
 * is installed, a voucher report is posted. When the fragment finishes and `refreshOnFinish` is
 * set, a refresh result is returned to the caller.
 */
package com.torbedor.iReader.module.business.web;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.module.ImageLoader;
import com.torbedor.iReader.module.ShelfApiUrls;
import com.torbedor.iReader.module.business.web.bean.WebBarInfo;
import com.torbedor.iReader.module.business.web.ui.DownloadView;
import com.torbedor.iReader.module.proxy.AccountProxy;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.module.business.R;
import com.torbedor.we.x2c.X2C;

import java.util.HashMap;
import java.util.Map;

public class WebBarManager {

    /**
     * Non-null whenever a manager exists, because `create` only constructs one after fastjson
     * returns a non-null `WebBarInfo`.
     */
    WebBarInfo       barInfo;
    /**
     * Set only by `onStartApp` and never cleared here, so once set, every later qualifying resume
     * can post a voucher report.
     */
    private boolean  appStarted;
    /**
     * Not assigned in this class; when true, `onFragmentFinish` hands a refresh result back
     * through the fragment.
     */
    boolean          refreshOnFinish;
    /**
     * Stays null until `addDownloadBar` runs, which is why the visibility handlers check it first.
     */
    private View     barView;
    private View     parentView;
    private DownloadView downloadView;

    private WebBarManager(WebBarInfo info, View parent) {
        barInfo = info;
        parentView = parent;
    }

    /**
     * Returns null when the bundle is null, the key is missing (the default is the empty string),
     * or fastjson yields null; otherwise the returned manager already has its bar inflated.
     */
    public static WebBarManager create(Bundle bundle, View parent) {
        WebBarManager manager = null;
        String data = bundle == null ? null : bundle.getString("addWebviewDownloadBarData", "");
        if (!TextUtils.isEmpty(data)) {
            WebBarInfo info = JSON.parseObject(data, WebBarInfo.class);
            if (info != null) {
                manager = new WebBarManager(info, parent);
                manager.addDownloadBar();
            }
        }
        return manager;
    }


    public void addDownloadBar() {
        if (barInfo == null) return;
        barView = X2C.inflate(parentView.getContext(), R.layout.webview_download_bar, null);
        // Hidden at first so the bar only appears once `onPageFinish` is called.
        barView.setVisibility(View.GONE);
        ImageLoader.loadImageQuick(barInfo.icon, (ImageView) barView.findViewById(R.id.icon));
        ((TextView) barView.findViewById(R.id.title)).setText(barInfo.name);
        applyDrawnState(barInfo.isDrawn());
        downloadView = (DownloadView) barView.findViewById(R.id.download);
        downloadView.setData(barInfo);
        downloadView.setProcessor(this);
        //to prevent web click
        barView.findViewById(R.id.bar).setClickable(true);
        // Only a `FrameLayout` parent gets the bar, stretched to fill it; with any other parent
        // the view is inflated but never attached.
        if (parentView instanceof FrameLayout) {
            ((FrameLayout) parentView).addView(barView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * `barView` must already be inflated. For example, with a voucher amount of 5 and not drawn,
     * the gold view reads "5" plus the fixed label; when drawn, the description becomes a string
     * resource and the gold view is hidden.
     */
    final void applyDrawnState(boolean drawn) {
        if (drawn) {
            ((TextView) barView.findViewById(R.id.desc)).setText(R.string.has_draw_gold);
            barView.findViewById(R.id.gold).setVisibility(View.GONE);
        } else {
            ((TextView) barView.findViewById(R.id.desc)).setText(barInfo.desc);
            ((TextView) barView.findViewById(R.id.gold)).setText(barInfo.voucherAmount + "代金券");
        }
    }

    public void onStartApp() {
        appStarted = true;
    }

    /**
     * Only runs while the bar data reports the voucher as not drawn, so a resume after the draw is
     * recorded sends nothing.
     */
    private void submitVoucherRequest() {
        if (barInfo != null && !barInfo.isDrawn()) {

            /**1.上报*/
            AccountProxy accountProxy = ProxyFactory.createProxy(AccountProxy.class);
            NetProxy netProxy = ProxyFactory.createProxy(NetProxy.class);
            Map<String, String> params = new HashMap<>();

            params.put("usr", accountProxy.getUserName());
            params.put("appID", barInfo.id);
            params.put("appName", barInfo.name);
            params.put("type", "2");

            // Signing parameters are added after the four form fields so that the signature step
            // sees the complete map.
            netProxy.addSignParam(params);

            // The fixed query pairs are joined with '&' onto whatever `appendURLParam` returns for
            // the report URL.
            StringBuilder sb = new StringBuilder(PluginRely.appendURLParam(ShelfApiUrls.reportUrl));
            sb.append("&pluginVersion=").append(14);
            sb.append("&platform=").append("examplevendor");
            sb.append("&platformKey=").append("examplevendor_1");
            sb.append("&voucherAmount=").append(barInfo.voucherAmount);

            // The response is handled by `VoucherPostCallback`, which receives this manager.
            netProxy.onPost(sb.toString(), params, new VoucherPostCallback(this));
        }
    }

    public void onPageFinish(String url) {
        if (barView != null)
            barView.setVisibility(View.VISIBLE);
    }

    public void onFragmentResume(BaseFragment fragment) {
        // Acts only for the fragment whose root view is the direct parent of the web container, so
        // other fragments' resumes are ignored.
        if (downloadView != null && fragment.getView() == parentView.getParent()) {
            downloadView.updateDownloadStatus();

            if (downloadView.isAppInstalled() && appStarted) {
                submitVoucherRequest();
            }
        }
    }

    public void onFragmentPause(BaseFragment fragment) {

    }

    public void onFragmentFinish(BaseFragment fragment) {
        if (fragment == null)
            return;
        // Without the flag the fragment's result is left untouched.
        if (refreshOnFinish) {
            Intent intent = new Intent();
            intent.putExtra("actionName", "op_finish");
            intent.putExtra("Refresh", String.valueOf(1));
            fragment.setResult(910027, intent);
        }
    }

    /**
     * Pairs with `onPageFinish`: a refresh hides the bar until the reloaded page finishes.
     */
    public void onFragmentRefresh(BaseFragment fragment, String url) {
        if (barView != null)
            barView.setVisibility(View.GONE);
    }
}
