// Stand-in for the host's plug-in SDK entry. URL_BASE_PHP comes from the system property
// "plugin.baseUrl" (the stand-in server on this machine); the rest does what the host would here.
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.module.proxy.MainProxy;
import com.torbedor.iReader.module.proxy.NetProxy;

import java.lang.reflect.Field;
import java.util.Map;

public class PluginRely {
    public static final String URL_BASE_PHP = System.getProperty("plugin.baseUrl", "http://127.0.0.1:8090");
    public static final String URL_BASE_PHP_WEB_ROOT = URL_BASE_PHP;
    /** The host's plug-in API version. */
    static final int API_VERSION = 7320000;
    private static ProgressDialog sProgressDialog;

    public interface IPluginDefaultFooterListener {
        void onEvent(int eventId, Object object);
    }

    public static int getAPIVersion() {
        return API_VERSION;
    }

    public static Context getAppContext() {
        return ActivityThread.currentApplication();
    }

    /** The activity on top: the resumed one the app's activity thread holds. */
    public static Activity getCurrActivity() {
        Activity current = null;
        try {
            Field field = ActivityThread.class.getDeclaredField("mActivities");
            field.setAccessible(true);
            for (Object record : ((Map<?, ?>) field.get(ActivityThread.currentActivityThread())).values()) {
                Field activityField = record.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(record);
                if (activity != null && !activity.isFinishing()) {
                    current = activity;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return current;
    }

    /** -1 no network, 3 wifi, 2 a mobile network. */
    public static int getNetType() {
        ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 3 : 2;
    }

    public static String getDownloadFullIconPathHashCode(String url) {
        return new MainProxy().getCacheDir() + String.valueOf(url).hashCode();
    }

    public static void loadImage(final String url, final ZyImageLoaderListener listener, int width, int height, Bitmap.Config config) {
        VolleyLoader.getInstance().get(url, getDownloadFullIconPathHashCode(url), new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                listener.onResponse(response.getBitmap(), url, isImmediate);
            }

            @Override
            public void onErrorResponse(ErrorVolley errorVolley) {
                listener.onError(errorVolley, url, null);
            }
        });
    }

    public static String appendURLParam(String url) {
        return new NetProxy().appendURLParamNoSign(url);
    }

    public static void showToast(final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getAppContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(int resId) {
        showToast(getAppContext().getString(resId));
    }

    public static void showProgressDialog(String msg) {
        Activity activity = getCurrActivity();
        if (activity != null) {
            hideProgressDialog();
            sProgressDialog = ProgressDialog.show(activity, null, msg);
        }
    }

    public static void hideProgressDialog() {
        if (sProgressDialog != null) {
            sProgressDialog.dismiss();
            sProgressDialog = null;
        }
    }

    /** Opens the host page of the url, with the bundle as its extras. */
    public static void startActivityOrFragment(Activity activity, String url, Bundle bundle) {
        activity.startActivity(pageIntent(url, bundle));
    }

    public static boolean startActivityOrFragmentForResult(Activity activity, String url, Bundle bundle, int requestCode, boolean anim) {
        if (activity == null) {
            return false;
        }
        activity.startActivityForResult(pageIntent(url, bundle), requestCode);
        return true;
    }

    /** The host's confirm dialog: the positive button sends event 11, the negative one 12. */
    public static void showAlertDialog(final IPluginDefaultFooterListener listener, String content, String title, Context context) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onEvent(which == DialogInterface.BUTTON_POSITIVE ? 11 : 12, null);
            }
        };
        new AlertDialog.Builder(context).setTitle(title).setMessage(content)
                .setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click).show();
    }

    private static Intent pageIntent(String url, Bundle bundle) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        return intent;
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
