/*
 * Generic test that takes one value of type T and returns a boolean.
 */
package com.peldera.apible.blecontrol.interfaces;

public interface Condition<T> {
    boolean check(T data);
}
