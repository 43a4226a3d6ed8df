package com.peldera.apible.blecontrol.interfaces;

/**
 * Progress listener that receives the current position and then the total size.
 */
public interface OnFileTransferUpdate {
    void onUpdateValue(int current, int size);
}
