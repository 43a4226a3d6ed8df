/*
 * Maps five control states to the codes 0 to 4 and back, and valueOf(int) and getValue() undo each
 * other over that range.
 */
package com.peldera.apible.blecontrol.enums;

import androidx.annotation.Keep;

@Keep
public enum ControlState {
    NOP,
    TRACKLOG,
    STATUSLOG,
    FOTA,
    AUTHENTICATION;

    @Keep
    public static ControlState valueOf(int value) {
        switch (value) {
            case 0:
                return NOP;
            case 1:
                return TRACKLOG;
            case 2:
                return STATUSLOG;
            case 3:
                return FOTA;
            case 4:
                return AUTHENTICATION;
        }

        // Any value outside 0 to 4 returns null, so callers must check the result before using it.
        return null;
    }

    @Keep
    public byte getValue() {
        switch (this) {
            case NOP:
                return 0;
            case TRACKLOG:
                return 1;
            case STATUSLOG:
                return 2;
            case FOTA:
                return 3;
            case AUTHENTICATION:
                return 4;
        }

        return -1;
    }
}
