/*
 * Completion callback given a file path, size and FileType, returning a boolean; FileType has two
 * kinds.
 */
package com.peldera.apible.blecontrol.interfaces;

import androidx.annotation.Keep;

@Keep
public interface OnFileTransferComplete {
    @Keep
    boolean onComplete(String path, int size, FileType type);

    @Keep
    enum FileType {
        Statuslog, Tracklog
    }
}
