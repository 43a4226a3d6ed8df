/*
 * Receives the bytes of a finished read; VarEx passes each read command's data here.
 */
package com.peldera.apible.blecontrol.interfaces;

public interface OnCharacteristicRead {
    void onRead(byte[] data);
}
