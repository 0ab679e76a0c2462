// Stand-in for the host's X2C layout helper: inflates through LayoutInflater.
package com.torbedor.we.x2c;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class X2C {

    public static View inflate(Context context, int layoutId, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layoutId, parent);
    }
}
