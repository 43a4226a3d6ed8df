/*
 * Holds the list of characteristic UUID strings that addUUID sets; getUUID(1) returns its first
 * element.
 */
package com.peldera.apible.blecontrol.utils;

import java.util.ArrayList;

public class BleUuid {

    private static ArrayList<String> uuids = new ArrayList<>();

    public static String getUUID(int index) {
        return uuids.get(index - 1);
    }

    public static ArrayList<String> getUUIDs() {
        return uuids;
    }

    public static void addUUID(ArrayList<String> uuids) {
        BleUuid.uuids = uuids;
    }
}
