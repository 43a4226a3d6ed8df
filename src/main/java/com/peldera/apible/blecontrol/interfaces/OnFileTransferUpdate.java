package com.peldera.apible.blecontrol.interfaces;

/**
 * Progress listener that receives the total size and then the current position.
 */
public interface OnFileTransferUpdate {
    void onUpdateValue(int size, int current);
}
