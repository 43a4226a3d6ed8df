/*
 * Callback that receives one ScannedDevice each time it is called.
 */
package com.peldera.apible.blecontrol.interfaces;

import com.peldera.apible.blecontrol.utils.ScannedDevice;

public interface OnDeviceFound {
    void onDeviceFound(ScannedDevice dev);
}
