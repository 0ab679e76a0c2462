/*
 * Implements the plugin's business binder in three parts: deep-link handling, measurement calls,
 * and web-bar lifecycle. Deep links are launched as external app intents only when their scheme is
 * on a fixed whitelist. Measurement calls go to the `Countly` shared instance, and each call is
 * logged. The web container's lifecycle events are forwarded to a `WebBarManager` that
 * `setWebViewContainer` creates and the binder holds only weakly. Lifecycle forwarding does
 * nothing until `setWebViewContainer` has produced a manager, or once that manager is no longer
 * reachable.
 */
package com.torbedor.iReader.module.driver.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.com.mma.mobile.tracking.api.Countly;

import com.torbedor.iReader.module.business.operate.ReadingPendantPresenter;
import com.torbedor.iReader.module.business.web.WebActionDispatcher;
import com.torbedor.iReader.module.business.web.WebBarManager;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.business.IBusinessBinder;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import org.json.JSONObject;

public class BusinessBinder implements IBusinessBinder {
    /**
     * Built once per binder by the field initializer and only read afterwards.
     */
    private HashSet<String> schemeWhitelist = buildSchemeWhitelist();
    /**
     * Replaced or cleared on each `setWebViewContainer` call; being weak, it does not keep the
     * manager or its views alive by itself.
     */
    private WeakReference<WebBarManager> barRef;

    @Override
    public IReadWidget getReadWidget(Activity activity, ViewGroup rootView) {
        return new ReadingPendantPresenter(activity, rootView);
    }

    @Override
    public boolean processUrl(String url) {
        LOG.D("deepLink", "插件中处理deepLink -> url= " + url);
        boolean processed = false;
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                // A URL without a scheme makes `getScheme` return null, so `toLowerCase` throws;
                // the catch below then leaves the result false.
                String scheme = uri.getScheme().toLowerCase();
                if (schemeWhitelist.contains(scheme)) {
                    LOG.D("deepLink", "插件中deepLink命中 -> scheme= " + scheme);
                    processed = true;
                    PackageManager packageManager = PluginRely.getAppContext().getPackageManager(); // 获取PackageManager
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Required because the activity is started from the application context rather
                    // than from an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Starting only when some activity resolves the intent avoids
                    // `ActivityNotFoundException` for apps that are not installed.
                    if (!packageManager.queryIntentActivities(intent, 0).isEmpty()) {
                        PluginRely.getAppContext().startActivity(intent);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return processed;
    }

    /**
     * Both transact entry points always return null here, whatever the action.
     */
    @Override
    public Bundle transact(Bundle action, Callback callback) {
        return null;
    }

    @Override
    public Object transactObject(int action, Object data, Callback callback) {
        return null;
    }

    //秒针--开始
    @Override
    public void init(Context context, String configUrl) {
        // Every measurement method from here to `terminateSDK` forwards to the same `Countly`
        // shared instance and then logs the arguments.
        Countly.sharedInstance().init(context, configUrl);
        LOG.E("gdt","秒针初始化,context: "+context+ "s : "+configUrl);
    }

    @Override
    public void onExpose(String url) {
        Countly.sharedInstance().onExpose(url);
        LOG.E("gdt","秒针曝光,s："+url);
    }

    @Override
    public void onClick(String url) {
        Countly.sharedInstance().onClick(url);
        LOG.E("gdt","秒针点击,s :"+url);
    }

    @Override
    public void onExpose(String url, View view) {
        Countly.sharedInstance().onExpose(url, view);
        LOG.E("gdt","秒针View曝光,s："+url+"view :"+view);
        // Besides the immediate view exposure, an `ExposeReportTask` for the same URL runs 3000 ms
        // later. The no-argument `Handler` binds to the calling thread's Looper, so this must be
        // called on a thread that has one.
        new Handler().postDelayed(new ExposeReportTask(this, url), 3000);
    }

    @Override
    public void onVideoExpose(String url, View view, int type) {
        Countly.sharedInstance().onVideoExpose(url, view, type);
        LOG.E("gdt","秒针视频曝光,s："+url+"view :"+view+"i :"+type);
    }

    @Override
    public void stop(String url) {
        Countly.sharedInstance().stop(url);
        LOG.E("gdt","秒针停止,s :"+url);
    }

    @Override
    public void onJSExpose(String url, View view) {
        Countly.sharedInstance().onJSExpose(url,view);
        LOG.E("gdt","秒针JSExpose,s :"+url+"view : "+view);
    }

    @Override
    public void onJSVideoExpose(String url, View view) {
        Countly.sharedInstance().onJSVideoExpose(url,view);
        LOG.E("gdt","秒针JSVideoExpose,s :"+url+"view : "+view);
    }

    @Override
    public void setLogState(boolean state) {
        Countly.sharedInstance().setLogState(state);
        LOG.E("gdt","秒针调试,b :"+state);
    }

    @Override
    public void terminateSDK() {
        Countly.sharedInstance().terminateSDK();
        LOG.E("gdt","秒针terminateSDK ");
    }

    //秒针--结束

    private HashSet<String> buildSchemeWhitelist() {
        // Entries must stay lowercase, because `processUrl` lowercases the scheme before the
        // lookup; an entry added twice leaves the set unchanged.
        HashSet<String> set = new HashSet<>();
        set.add("mqq");
        set.add("weixin");
        set.add("tencentweibo");
        set.add("sinaweibo");
        set.add("weico");

        //浏览器唤起相关
        set.add("mqqbrowser");
        set.add("dolphin");
        set.add("ohttp");
        set.add("sogoumse");
        set.add("baidumap");
        set.add("googlechrome");
        set.add("youku");

        //电商
        set.add("openapp.jdmobile");
        set.add("imeituan");
        set.add("yddictproapp");
        set.add("dianping");
        set.add("sinavdisk");
        set.add("tenvideo");
        set.add("yanxuan");

        //淘宝相关
        set.add("taobao");
        set.add("tbopen");
        set.add("tmall");
        set.add("dingtalk");
        set.add("alipay");
        set.add("fleamarket");
        set.add("taobaotravel");
        set.add("youkuad");
        set.add("youku");

        //抖音

        set.add("snssdk143");
        set.add("snssdk35");
        set.add("bytedance");
        set.add("snssdk1128");

        //苏宁
        set.add("suning");
        //全民K歌
        set.add("qmkege");

        set.add("baiduboxapp");
        set.add("iqiyi");
        set.add("apper");
        set.add("ntescaipiao");
        set.add("youdaonote");
        set.add("duokan-reader");
        set.add("dirtybeijing");
        set.add("baidumusic");
        set.add("xcfapp");
        set.add("snssdk1112");
        //携程
        set.add("ctrip");

        return set;
    }

    @Override
    public void setWebViewContainer(View parentView, Bundle args) {
        // `create` returns null when the args carry no bar data, so a container without a bar
        // clears the previous reference instead of keeping a stale manager.
        WebBarManager manager = WebBarManager.create(args, parentView);
        if (manager != null)
            barRef = new WeakReference<>(manager);
        else
            barRef = null;
    }

    @Override
    public boolean onJSAction(JavascriptAction controller, String method, String data) {
        // Web page JavaScript actions are delegated wholesale, and the dispatcher's boolean
        // becomes this method's return value.
        return WebActionDispatcher.doAction(controller, method, data);
    }

    @Override
    public void miaozhenJsExpose(JSONObject g) {
 
    }

    @Override
    public void onPageFinish(String url) {
        // The log records whether a live manager existed at the moment of the event.
        Log.e("WebBar", "onPageFinish " + hasBar());
        if (barRef != null && barRef.get() != null)
            barRef.get().onPageFinish(url);
    }

    @Override
    public void onFragmentResume(BaseFragment fragment) {
        Log.e("WebBar", "onFragmentResume " + hasBar());
        if (barRef != null && barRef.get() != null)
            barRef.get().onFragmentResume(fragment);
    }

    @Override
    public void onFragmentPause(BaseFragment fragment) {
        Log.e("WebBar", "onFragmentPause " + hasBar());
        if (barRef != null && barRef.get() != null)
            barRef.get().onFragmentPause(fragment);
    }

    @Override
    public void onFragmentDestroy(BaseFragment fragment) {
        Log.e("WebBar", "onFragmentDestroy " + hasBar());
        // Destruction of the fragment maps to the manager's `onFragmentFinish`, which is where a
        // refresh result may be set.
        if (barRef != null && barRef.get() != null)
            barRef.get().onFragmentFinish(fragment);
    }

    @Override
    public void onFragmentRefresh(BaseFragment fragment, String url) {
        Log.e("WebBar", "onFragmentRefresh " + hasBar());
        if (barRef != null && barRef.get() != null)
            barRef.get().onFragmentRefresh(fragment, url);
    }

    /**
     * Used only for logging; the forwarders repeat the same check inline.
     */
    private boolean hasBar() {
        return barRef != null && barRef.get() != null;
    }
}
