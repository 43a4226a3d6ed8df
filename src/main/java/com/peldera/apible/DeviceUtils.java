package com.peldera.apible;

import android.os.Build;

public class DeviceUtils {
    /**
     * The phone's maker and model, as android.os.Build reports them
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
