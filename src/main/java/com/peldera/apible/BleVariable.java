/*
 * Wraps a byte array and reads it on demand as a boolean, a byte, an unsigned integer or a
 * big-endian float. The array is kept as given, not copied.
 */
package com.peldera.apible;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class BleVariable {

    private byte[] data;

    public BleVariable(byte[] data) {
        setValue(data);
    }

    public void setValue(byte[] data) {
        this.data = data;
    }

    public boolean getBitValue() {
        // True only when the first byte is exactly 1.
        return data[0] == 1;
    }

    public byte getByteValue() {
        if (this.data != null) {
            return this.data[0];
        }
        return 0;
    }

    public int getIntValue() {
        // The array from Utils.reverse is read as an unsigned big-endian magnitude, and only its
        // low 32 bits are kept.
        byte[] bData = Utils.reverse(this.data);
        return new BigInteger(1, bData).intValue();
    }

    public byte[] getValue() {
        return this.data;
    }

    public float getFloatValue() {
        return ByteBuffer.wrap(data).getFloat();
    }
}
