/*
 * Receives one RxAndroidBle ScanResult and returns a boolean to its caller.
 */
package com.peldera.apible.blecontrol.interfaces;

import com.polidea.rxandroidble2.scan.ScanResult;

public interface OnScanDeviceFound {
    boolean onDeviceFound(ScanResult device);
}
