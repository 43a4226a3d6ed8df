/*
 * Listener with two callbacks, one for connecting and one for disconnecting.
 */
package com.peldera.apible.blecontrol.interfaces;

public interface BleControl {
    void onConnect();
    void onDisconnect();
}
