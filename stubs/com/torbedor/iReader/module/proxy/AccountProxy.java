// Stand-in for the host's account service (sign-in is not rebuilt): the signed-in user is read from
// the host's preferences "account" (keys "usr" and "token"); nobody is signed in until they are set.
package com.torbedor.iReader.module.proxy;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;

public class AccountProxy {
    public static final String SP_ACCOUNT = "account";

    private SharedPreferences sp() {
        return PluginRely.getAppContext().getSharedPreferences(SP_ACCOUNT, 0);
    }

    public String getUserName() {
        return sp().getString("usr", "");
    }

    public boolean hasAccount() {
        return !TextUtils.isEmpty(getUserName());
    }

    public boolean hasToken() {
        return !TextUtils.isEmpty(sp().getString("token", ""));
    }
}
