/*
 * Callback that takes an address string, a file byte and a byte array.
 */
package com.peldera.apible.blecontrol.interfaces;

public interface OnRead {
    void run(String address, byte file, byte[] log);
}
