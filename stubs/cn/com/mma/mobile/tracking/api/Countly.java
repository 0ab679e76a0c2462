// Stand-in for the MMA ad-measurement SDK (not served by Maven Central, and an ad service that is
// not rebuilt here): a plain singleton that logs each call under the tag "Countly".
package cn.com.mma.mobile.tracking.api;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Methods only log, unlike the SDK, which sends tracking requests.
 */
public class Countly {
    public static final String TAG = "Countly";
    private static final Countly INSTANCE = new Countly();

    public static Countly sharedInstance() {
        return INSTANCE;
    }

    public void init(Context context, String configUrl) {
        Log.i(TAG, "init " + configUrl);
    }

    public void onExpose(String url) {
        Log.i(TAG, "onExpose " + url);
    }

    public void onClick(String url) {
        Log.i(TAG, "onClick " + url);
    }

    public void onExpose(String url, View view) {
        Log.i(TAG, "onExposeView " + url);
    }

    public void onVideoExpose(String url, View view, int type) {
        Log.i(TAG, "onVideoExpose " + url + " " + type);
    }

    public void stop(String url) {
        Log.i(TAG, "stop " + url);
    }

    public void onJSExpose(String url, View view) {
        Log.i(TAG, "onJSExpose " + url);
    }

    public void onJSVideoExpose(String url, View view) {
        Log.i(TAG, "onJSVideoExpose " + url);
    }

    public void setLogState(boolean state) {
        Log.i(TAG, "setLogState " + state);
    }

    public void terminateSDK() {
        Log.i(TAG, "terminateSDK");
    }
}
