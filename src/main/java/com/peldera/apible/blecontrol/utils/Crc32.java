/*
 * Computes a CRC-32 checksum with the reflected polynomial 0xEDB88320, starting from all ones and
 * inverting the result. Each public method builds a fresh 256-entry lookup table, then folds the
 * input through it one byte at a time.
 */
package com.peldera.apible.blecontrol.utils;

import androidx.annotation.Keep;

@Keep
public class Crc32 {
    private static final int POLYNOMIAL = 0xEDB88320;

    private static int initialCrc32() {
        return 0xFFFFFFFF;
    }

    private static int finalCrc32(int crc) {
        return ~crc;
    }

    /**
     * Entry i is byte value i shifted right eight times, XORing in the polynomial whenever the
     * dropped bit is 1; for example i = 0 stays 0.
     */
    private static int[] generate(int polynomial) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int tmp = i;
            for (int j = 8; j > 0; j--) {
                if ((tmp & 1) == 1) {
                    tmp = (tmp >>> 1) ^ polynomial;
                } else {
                    tmp >>>= 1;
                }
            }
            table[i] = tmp;
        }
        return table;
    }

    public static int computeString(String data) {
        int[] table = generate(POLYNOMIAL);

        int crc = initialCrc32();
        for (int i = 0; i < data.length(); i++) {
            // Only the low byte of the character counts, as a byte does in computeBuffer
            int lookupIndex = (data.charAt(i) ^ crc) & 0xff;
            crc = (crc >>> 8) ^ table[lookupIndex];
        }
        return finalCrc32(crc);
    }

    public static int computeBuffer(byte[] data) {
        // An empty string in computeString also ends at ~0xFFFFFFFF, which is 0, so both methods
        // agree on empty input.
        if (data == null || data.length == 0) {
            return 0;
        }

        int[] table = generate(POLYNOMIAL);

        int crc = initialCrc32();
        for (byte b : data) {
            // The byte is sign-extended to int, but the mask keeps only its low 8 bits.
            int lookupIndex = (crc ^ b) & 0xff;
            crc = (crc >>> 8) ^ table[lookupIndex];
        }
        return finalCrc32(crc);
    }
}
