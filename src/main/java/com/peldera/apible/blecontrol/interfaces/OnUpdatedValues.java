/*
 * Notification callback with no parameters and no result.
 */
package com.peldera.apible.blecontrol.interfaces;

public interface OnUpdatedValues {
    void update();
}
