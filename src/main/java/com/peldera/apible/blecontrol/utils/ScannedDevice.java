/*
 * Wraps a BluetoothDevice found by a scan and tracks the longest gap between sightings of it. A
 * shared static list holds at most one entry per device address: addDeviceToList checks the
 * address through getScannedDeviceByAddress before adding, and clearList empties it.
 */
package com.peldera.apible.blecontrol.utils;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import java.util.ArrayList;

public class ScannedDevice {
    private static ArrayList<ScannedDevice> scannedDevices = new ArrayList<>();
    private BluetoothDevice bluetoothDevice;

    private long lastSeenTime;
    private long maxElapsedTime;

    public boolean isBounded;

    /**
     * rssi is not stored; a null device throws IllegalArgumentException.
     */
    public ScannedDevice(BluetoothDevice bluetoothDevice, int rssi) {

        if (bluetoothDevice != null) {
            lastSeenTime = SystemClock.elapsedRealtime();
            // Starts at one hour (3,600,000 ms), so shorter gaps are not recorded until
            // resetScannerMaxElapsedTime sets it to 0.
            maxElapsedTime = 1000 * 60 * 60;
            this.bluetoothDevice = bluetoothDevice;
        }
        else {
            throw new IllegalArgumentException("BluetoothDevice is null");
        }
    }

    public static ScannedDevice getScannedDeviceByAddress(String address) {
        for (ScannedDevice scannedDevice : ScannedDevice.scannedDevices) {
            // Linear search by address; a null address matches nothing, so the method returns
            // null.
            if (scannedDevice.getDevice().getAddress().equals(address))
                return scannedDevice;
        }
        return null;
    }

    public static boolean addDeviceToList(ScannedDevice device) {
        if (device == null || getScannedDeviceByAddress(device.getDevice().getAddress()) != null)
            return false;

        scannedDevices.add(device);
        return true;
    }

    public static boolean clearList() {
        scannedDevices.clear();
        return true;
    }

    public BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    public String getName() {
        if (bluetoothDevice != null) {
            return bluetoothDevice.getName();
        }
        return null;
    }

    public void update(BluetoothDevice bluetoothDevice, int rssi) {

        if (!this.bluetoothDevice.equals(bluetoothDevice)) {
            this.bluetoothDevice = bluetoothDevice;
        }

        long currentTime = SystemClock.elapsedRealtime();
        long timeElapsed = currentTime - lastSeenTime;

        // Keeps the largest gap seen; for example, after a reset, sightings 500 ms and then 2000
        // ms apart leave 2000.
        if (timeElapsed > maxElapsedTime) {
            maxElapsedTime = timeElapsed;
        }
        lastSeenTime = SystemClock.elapsedRealtime();
    }

    public long getScannerMaxElapsedTime() {
        return maxElapsedTime;
    }

    public void resetScannerMaxElapsedTime() {
        maxElapsedTime = 0;
    }
}
