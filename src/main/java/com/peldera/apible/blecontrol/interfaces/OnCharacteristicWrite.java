/*
 * Receives a success flag; VarEx calls it with true when a write command finishes.
 */
package com.peldera.apible.blecontrol.interfaces;

public interface OnCharacteristicWrite {
    void onWrite(boolean success);
}
