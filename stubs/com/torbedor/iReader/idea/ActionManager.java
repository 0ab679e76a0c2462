// Stand-in for the host's ActionManager: sends the broadcast through the application context.
package com.torbedor.iReader.idea;

import android.content.Intent;

import com.torbedor.iReader.plugin.PluginRely;

public class ActionManager {

    public static void sendBroadcast(Intent intent) {
        PluginRely.getAppContext().sendBroadcast(intent);
    }
}
