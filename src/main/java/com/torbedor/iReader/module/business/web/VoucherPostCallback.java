/*
 * Parses the voucher HTTP response. When its body reports isAwarded, it posts an AwardRunnable to
 * the main looper to update the WebBarManager's bar.
 */
package com.torbedor.iReader.module.business.web;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.module.idriver.net.IHttpListener;

import org.json.JSONObject;

class VoucherPostCallback implements IHttpListener {
    final WebBarManager owner;

    VoucherPostCallback(WebBarManager webBarManager) {
        this.owner = webBarManager;
    }

    @Override
    public void onHttpEvent(int eventId, Object msg) {
        switch (eventId) {
            case 5:
                try {
                    // Only event 5 is handled. A missing body makes the chained call throw; the
                    // catch prints the error and nothing is awarded.
                    JSONObject result = new JSONObject((String) msg);
                    if (result.optJSONObject("body").optBoolean("isAwarded")) {
                        new Handler(Looper.getMainLooper()).post(new AwardRunnable(this));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
