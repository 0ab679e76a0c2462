// Stand-in for the host's log helper: writes to android.util.Log.
package com.torbedor.iReader.tools;

import android.util.Log;

public class LOG {
    private static final String TAG = "LOG";

    public static void D(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void E(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void I(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
