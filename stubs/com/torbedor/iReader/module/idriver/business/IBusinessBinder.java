// Stand-in for the host's business plug-in interface, which BusinessBinder implements.
package com.torbedor.iReader.module.idriver.business;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.json.JSONObject;

public interface IBusinessBinder {
    IReadWidget getReadWidget(Activity activity, ViewGroup rootView);

    boolean processUrl(String url);

    Bundle transact(Bundle action, Callback callback);

    Object transactObject(int action, Object data, Callback callback);

    void init(Context context, String configUrl);

    void onExpose(String url);

    void onClick(String url);

    void onExpose(String url, View view);

    void onVideoExpose(String url, View view, int type);

    void stop(String url);

    void onJSExpose(String url, View view);

    void onJSVideoExpose(String url, View view);

    void setLogState(boolean state);

    void terminateSDK();

    void setWebViewContainer(View parentView, Bundle args);

    boolean onJSAction(JavascriptAction controller, String method, String data);

    void miaozhenJsExpose(JSONObject g);

    void onPageFinish(String url);

    void onFragmentResume(BaseFragment fragment);

    void onFragmentPause(BaseFragment fragment);

    void onFragmentDestroy(BaseFragment fragment);

    void onFragmentRefresh(BaseFragment fragment, String url);
}
