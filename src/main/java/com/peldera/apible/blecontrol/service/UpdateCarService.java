/*
 * Calls OtcBle.updateCarData in a loop on the IntentService worker thread, waiting delay
 * milliseconds (5000 by default) between calls, until other code clears the volatile shouldRun
 * flag.
 */
package com.peldera.apible.blecontrol.service;

import android.app.IntentService;
import android.content.Intent;

import com.peldera.apible.OtcBle;
import com.peldera.apible.Utils;

public class UpdateCarService extends IntentService {
    public static volatile boolean shouldRun = true;
    public static long delay = 5000;

    public UpdateCarService() {
        super("UpdateCarService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        shouldRun = true;

        while (shouldRun) {
            OtcBle.getInstance().updateCarData();
            Utils.wait(this, delay);
        }
    }
}
