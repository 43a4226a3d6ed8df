/*
 * Keeps a scan-and-connect cycle running on the IntentService worker thread: each second it starts
 * a BLE scan when the adapter check passes and no scan is running, and once BleLibrary holds a
 * scanned device it tries to connect. connectDevice blocks the worker for a whole connection,
 * first polling until the link is up and then until it drops, so the outer loop resumes only
 * afterwards. Static fields hold pendingDevice, which when non-null takes precedence over the
 * scanned device, plus two elapsed-realtime timestamps for the timeouts.
 */
package com.peldera.apible.blecontrol.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import com.peldera.apible.OtcBle;
import com.peldera.apible.Utils;
import com.peldera.apible.blecontrol.interfaces.OnDeviceFound;
import com.peldera.apible.blecontrol.utils.BleLibrary;
import com.peldera.apible.blecontrol.utils.ScannedDevice;

/**
 * Ble Main service is in charge of scan and connect devices as soon as the bluetooth is enabled.
 */
public class SimpleMainService extends IntentService {

    public SimpleMainService() {
        super("BleMainService");
    }

    /**
     * Both timestamps come from SystemClock.elapsedRealtime and are only compared as differences
     * against the timeout constants.
     */
    private static long connectStartTime = 0;
    private static long lastActivityTime = 0;
    /**
     * When non-null, hasStaleDevice skips its age check and selectDevice connects to this device;
     * every failed or finished connection resets it to null.
     */
    private static ScannedDevice pendingDevice = null;

    // ------------------------------------------------------------------------
    // Public state and constants
    // ------------------------------------------------------------------------
    public static OnDeviceFound devFound;
    /**
     * Checked only at the end of each loop pass, so a pass blocked inside connectDevice finishes
     * before the loop stops.
     */
    public static boolean shouldDestroy = false;

    private static final long DEVICE_STALE_TIMEOUT_MS = 60000;
    private static final long CONNECT_TIMEOUT_MS      = 15000;
    /**
     * Measured from markActivity, which runs once right after a connection is established, so a
     * link is dropped about 30 s after it came up.
     */
    private static final long ACTIVITY_TIMEOUT_MS     = 30000;
    private static final long LOOP_DELAY_MS           = 1000;

    // ------------------------------------------------------------------------
    // Service entry point
    // ------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
        runScanLoop();
    }

    /**
     * When you destroy the service, this method will be called.
     */
    @Override
    public void onDestroy() {
        // Disconnects and stops scanning only when the library exists; the one-second sleep delays
        // super.onDestroy, and any exception is logged without stopping teardown.
        try {
            if (OtcBle.getInstance().getBleLibrary() != null &&
                    OtcBle.getInstance().getBleLibrary().isConnected()) {
                disconnectDevice();
            }
            if (OtcBle.getInstance().getBleLibrary() != null &&
                    OtcBle.getInstance().getBleLibrary().isScanning()) {
                OtcBle.getInstance().getBleLibrary().stopScan();
            }
            Thread.sleep(LOOP_DELAY_MS);
        } catch (Exception ex) {
            Utils.errorLog("BleMainService", "Exception in SimpleMainService", ex);
        }
        super.onDestroy();
    }

    // ------------------------------------------------------------------------
    // Main loop
    // ------------------------------------------------------------------------
    private void runScanLoop() {
        try {

            do {
                // Returning here ends onHandleIntent, so the service stops scanning until it is
                // started again.
                if (OtcBle.getInstance().getBleLibrary() == null) {
                    Utils.errorLog("OtcBle", "Error: The Ble Library is null. Please, initialize it");
                    return;
                }
                // When the adapter check fails nothing is attempted and the loop just waits one
                // second and retries.
                if (OtcBle.getInstance().getBleLibrary().checkBluetoothAdapter()) {
                    if (!OtcBle.getInstance().getBleLibrary().isScanning()) {
                        OtcBle.getInstance().getBleLibrary().startScan();
                    }
                    if (hasScannedDevice()) {
                        connectDevice();
                    }
                }
                // The catch sits outside the do-while, so an interrupted sleep or any other
                // exception ends the loop for good.
                Thread.sleep(LOOP_DELAY_MS);
            } while (!shouldDestroy);
        } catch (Exception ex) {
            Utils.errorLog("BleMainService", "Exception in SimpleMainService run.", ex);
        }
    }

    // ------------------------------------------------------------------------
    // Connection
    // ------------------------------------------------------------------------
    private void connectDevice() {
        try {
            // A scanned device whose scanner max elapsed time is 45000 ms is skipped and retried
            // on a later pass; at 61000 ms it passes the 60 s limit and a connection starts.
            if (!hasStaleDevice()) {
                return;
            }
            OtcBle.getInstance().getBleLibrary().connect(selectDevice());
            markConnectStart();

            // Polls every 500 ms and gives up after more than three attempts or 15 s, that is at
            // most about 30 polls, resetting the library and dropping pendingDevice.
            while (!OtcBle.getInstance().getBleLibrary().isConnected()) {
                Thread.sleep(LOOP_DELAY_MS / 2);

                if (OtcBle.getInstance().getBleLibrary().getConnectionAttempts() > 3 ||
                        connectTimedOut()) {
                    OtcBle.getInstance().getBleLibrary().reset();
                    clearPendingDevice();
                    return;
                }
            }

            if (OtcBle.getInstance().getBleLibrary().isConnected()) {
                // A link that lacks the expected GATT service is dropped at once.
                if (!OtcBle.getInstance().getBleLibrary().isGattServiceAvailable()) {
                    disconnectDevice();
                    return;
                }
                // Resets the scanner elapsed time that hasStaleDevice compares with
                // DEVICE_STALE_TIMEOUT_MS.
                resetScanTimer();
                markActivity();

                // Once activityTimedOut is true it stays true, so disconnectDevice is called each
                // second until isConnected turns false.
                while (OtcBle.getInstance().getBleLibrary().isConnected()) {
                    if (activityTimedOut()) {
                        disconnectDevice();
                    }
                    Thread.sleep(LOOP_DELAY_MS);
                }
                clearPendingDevice();
            }
        } catch (Exception ex) {
            // Any failure while connecting or waiting drops the link and clears pendingDevice.
            Utils.errorLog("BleMainService", "catch rxDiscovered");
            ex.printStackTrace();
            disconnectDevice();
        }
    }

    private static void disconnectDevice() {
        OtcBle.getInstance().getBleLibrary().disconnect();
        clearPendingDevice();
    }

    // ------------------------------------------------------------------------
    // Device selection helpers
    // ------------------------------------------------------------------------
    private boolean hasScannedDevice() {
        return BleLibrary.getScannedDevice() != null;
    }

    public static boolean rxFirstRegisterIsRunning() {
        return pendingDevice != null;
    }

    /**
     * Returns false without notifying when the device, listener or name is null; otherwise the
     * listener hears about every named device, and the result says whether the name starts with
     * OtcBle.deviceName.
     */
    public static boolean onDeviceFound(ScannedDevice device) {
        if (device == null || devFound == null || device.getName() == null) return false;

        devFound.onDeviceFound(device);

        String name = device.getName();
        return name.startsWith(OtcBle.deviceName);
    }

    private boolean hasStaleDevice() {
        if (rxFirstRegisterIsRunning()) return true;
        ScannedDevice last = BleLibrary.getScannedDevice();
        return last != null && last.getScannerMaxElapsedTime() > DEVICE_STALE_TIMEOUT_MS;
    }

    private void resetScanTimer() {
        ScannedDevice last = BleLibrary.getScannedDevice();
        if (last != null) {
            last.resetScannerMaxElapsedTime();
        }
    }

    private static void clearPendingDevice() {
        pendingDevice = null;
    }

    private ScannedDevice selectDevice() {
        return rxFirstRegisterIsRunning()
                ? pendingDevice
                : BleLibrary.getScannedDevice();
    }

    // ------------------------------------------------------------------------
    // Time helpers
    // ------------------------------------------------------------------------
    private static void markConnectStart() {
        connectStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * The comparison is inclusive, so exactly 15000 ms after markConnectStart already counts as
     * timed out.
     */
    private static boolean connectTimedOut() {
        return SystemClock.elapsedRealtime() - connectStartTime >= CONNECT_TIMEOUT_MS;
    }

    private static void markActivity() {
        lastActivityTime = SystemClock.elapsedRealtime();
    }

    private static boolean activityTimedOut() {
        return SystemClock.elapsedRealtime() - lastActivityTime >= ACTIVITY_TIMEOUT_MS;
    }

}
