/*
 * Shows an app download bar over a web page and ties it to the page fragment's lifecycle and to a
 * voucher reward. create rebuilds a WebBarInfo from the JSON string stored under
 * addWebviewDownloadBarData, inflates the bar hidden and attaches it when the parent is a
 * FrameLayout. onPageFinish reveals the bar and onFragmentRefresh hides it. The DownloadView calls
 * back into this bar, and onStartApp records that the app was launched. On a later resume of the
 * owning fragment, an installed app that was started triggers a voucher request unless the reward
 * is already drawn.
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
import com.torbedor.iReader.module.ApiConfig;
import com.torbedor.iReader.module.ImageLoader;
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

public class DownloadBar {

    private View parentView;
    WebBarInfo barInfo;
    private DownloadView downloadView;

    private View barLayout;

    private boolean appStarted;
    /**
     * When set, onFragmentFinish hands the fragment a result that asks for a refresh.
     */
    boolean finishRequested;

    /**
     * Reachable only through create, which also inflates and attaches the layout.
     */
    private DownloadBar(WebBarInfo barInfo, View parentView) {
        this.barInfo = barInfo;
        this.parentView = parentView;
    }

    public static DownloadBar create(Bundle args, View v) {
        // A null bundle and a missing key both end in an empty value, so create returns null.
        String value = args == null ? null : args.getString("addWebviewDownloadBarData", "");
        if (!TextUtils.isEmpty(value)) {
            WebBarInfo barInfo = JSON.parseObject(value, WebBarInfo.class);
            if (barInfo != null) {
                DownloadBar bar = new DownloadBar(barInfo, v);
                bar.addDownloadBar();
                return bar;
            }
        }
        return null;
    }

    public void addDownloadBar() {
        if (barInfo == null)
            return;
        // Inflated without a parent and kept GONE until onPageFinish makes it visible.
        barLayout = X2C.inflate(parentView.getContext(), R.layout.webview_download_bar, null);
        barLayout.setVisibility(View.GONE);
        ImageView icon = (ImageView) barLayout.findViewById(R.id.icon);
        ImageLoader.loadImageQuick(barInfo.icon, icon);
        ((TextView) barLayout.findViewById(R.id.title)).setText(barInfo.name);
        // Must run after barLayout is assigned, because setDrawnState looks up its views inside
        // it.
        setDrawnState(barInfo.isDrawn());
        downloadView = (DownloadView) barLayout.findViewById(R.id.download);
        downloadView.setData(barInfo);
        downloadView.setProcessor(this);
        // A clickable bar consumes taps, so they don't reach the page beneath.
        barLayout.findViewById(R.id.bar).setClickable(true);
        // -1 for both dimensions is MATCH_PARENT. With a parent that isn't a FrameLayout, the bar
        // is inflated but never attached.
        if (parentView instanceof FrameLayout) {
            ((FrameLayout) parentView).addView(barLayout, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    /**
     * The drawn state swaps in a fixed description and hides the gold text. Otherwise the bar's
     * own description shows with its voucher amount; for example, 5 becomes 5代金券.
     */
    final void setDrawnState(boolean isDrawn) {
        if (isDrawn) {
            ((TextView) barLayout.findViewById(R.id.desc)).setText(R.string.has_draw_gold);
            barLayout.findViewById(R.id.gold).setVisibility(View.GONE);
        } else {
            ((TextView) barLayout.findViewById(R.id.desc)).setText(barInfo.desc);
            ((TextView) barLayout.findViewById(R.id.gold)).setText(barInfo.voucherAmount + "代金券");
        }
    }

    public void onStartApp() {
        appStarted = true;
    }

    /**
     * Posts the user name, app id, app name, type 2 and the net proxy's sign params to the voucher
     * award URL. Plugin and platform query values and the voucher amount are appended to the URL,
     * and the reply goes to AwardHttpListener.
     */
    private void requestVoucherAward() {
        if (barInfo == null || barInfo.isDrawn())
            return;
        AccountProxy accountProxy = ProxyFactory.createProxy(AccountProxy.class);
        NetProxy mNetProxy = ProxyFactory.createProxy(NetProxy.class);
        Map<String, String> param = new HashMap<>();
        param.put("usr", accountProxy.getUserName());
        param.put("appID", barInfo.id);
        param.put("appName", barInfo.name);
        param.put("type", "2");
        mNetProxy.addSignParam(param);
        StringBuilder url = new StringBuilder(PluginRely.appendURLParam(ApiConfig.URL_VOUCHER_AWARD));
        url.append("&pluginVersion=").append(5);
        url.append("&platform=").append("appvendor");
        url.append("&platformKey=").append("appvendor_1");
        url.append("&voucherAmount=").append(barInfo.voucherAmount);
        mNetProxy.onPost(url.toString(), param, new AwardHttpListener(this));
    }

    public void onPageFinish(String url) {
        if (barLayout != null)
            barLayout.setVisibility(View.VISIBLE);
    }

    public void onFragmentResume(BaseFragment baseFragment) {
        // Reacts only when the resumed fragment's root view is the parent of this bar's parent
        // view, so resumes of other fragments are ignored.
        if (downloadView != null && baseFragment.getView() == parentView.getParent()) {
            downloadView.updateDownloadStatus();
            // The reward needs both an installed app and a launch recorded by onStartApp.
            // requestVoucherAward itself skips bars that are already drawn.
            if (downloadView.isAppInstalled() && appStarted) {
                requestVoucherAward();
            }
        }
    }

    public void onFragmentPause(BaseFragment baseFragment) {

    }

    public void onFragmentFinish(BaseFragment baseFragment) {
        if (baseFragment == null)
            return;
        // Sets result code 910027 with an op_finish action and Refresh set to 1.
        if (finishRequested) {
            Intent intent = new Intent();
            intent.putExtra("actionName", "op_finish");
            intent.putExtra("Refresh", String.valueOf(1));
            baseFragment.setResult(910027, intent);
        }
    }

    /**
     * Hidden again on refresh; the next onPageFinish shows it.
     */
    public void onFragmentRefresh(BaseFragment baseFragment, String url) {
        if (barLayout != null)
            barLayout.setVisibility(View.GONE);
    }
}
