/*
 * Runs a polling loop on the IntentService worker thread that, while OtcBle reports a connection
 * and heartbeatEnabled is set, writes a two-byte frame of 0x00 followed by the current heartbeat
 * value to one BLE characteristic. The static shouldRun, beats, heartbeat and isRunning fields are
 * shared with other code, which can end the loop by clearing shouldRun.
 */
package com.peldera.apible.blecontrol.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.peldera.apible.OtcBle;
import com.peldera.apible.Utils;
import com.peldera.apible.blecontrol.utils.BleLibrary;

@Keep
public class HeartBeatService extends IntentService {
    public static boolean shouldRun = true;

    public static int beats = 0;
    public static byte heartbeat = 0x01;

    @Keep
    public static boolean heartbeatEnabled = true;

    /**
     * This boolean is true when the service is running, and false otherwise.
     */
    @Keep
    public static boolean isRunning = false;

    @Keep
    public HeartBeatService() {
        super("HeartBeatService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Setting the flag on entry lets a later start of the service run again after an earlier
        // stop.
        shouldRun = true;

        while (shouldRun) {
            if (OtcBle.getInstance().isConnected() && heartbeatEnabled) {
                // beats starts at 0, so frames go out on passes 0, 5, 10 and so on; with the 100
                // ms wait below, that is one write about every 500 ms.
                if (beats % 5 == 0) {
                    final byte[] buf = new byte[2];

                    buf[0] = 0x00;
                    buf[1] = heartbeat;

                    BleLibrary bleLibrary = OtcBle.getInstance().getBleLibrary();

                    bleLibrary.writeCharacteristic("9910676e-6972-6565-6e69-676e4543544f", buf);
                }

                beats++;

                // beats returns to 0 only here or when the link is down, so after 51 connected
                // passes the counter wraps and isRunning is cleared.
                if (beats > 50) {
                    Utils.errorLog("Heartbeat", "Disconnected for heartbeat failure");
                    beats = 0;
                    isRunning = false;
                }
            } else {
                isRunning = false;
                beats = 0;
                heartbeat = 0x01;
            }

            Utils.wait(this, 100);
        }
    }
}
