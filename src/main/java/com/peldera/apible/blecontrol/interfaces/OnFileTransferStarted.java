/*
 * Callback with no parameters or result, used to signal a start.
 */
package com.peldera.apible.blecontrol.interfaces;

import androidx.annotation.Keep;

@Keep
public interface OnFileTransferStarted {
    @Keep
    void onStart();
}
