/*
 * Generic single-method callback that receives one result value of type T.
 */
package com.peldera.apible.blecontrol.interfaces;

import androidx.annotation.Keep;

@Keep
public interface Callback<T> {
    void run(T res);
}
