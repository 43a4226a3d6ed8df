/*
 * Holds the date, time, two counters, two coordinates and firmware bytes decoded from one 20-byte
 * GPS status payload. update fills every field from fixed byte offsets and builds each 16-bit
 * field with Utils.wordToInt. The Coordinate inner class stores each coordinate as two shorts and
 * converts them to decimal degrees. The constructor seeds both coordinates with a degree value of
 * 0x7FFF, so getFloatValue returns 0 until the first update.
 */
package com.peldera.apible;

import androidx.annotation.Keep;

import java.util.Locale;

@Keep
public class GpsStatus {

    @Keep
    public class Coordinate {

        public short degVal;
        public short decVal;

        Coordinate(int deg, int dec) {
            setCoordinates(deg, dec);
        }

        void setCoordinates(int deg, int dec) {
            // The casts keep only the low 16 bits, so 0xFFFF is stored as -1.
            this.degVal = (short) deg;
            this.decVal = (short) dec;
        }

        public double getFloatValue() {
            double result = 0;
            // Same conversion as in CarStatus. For degVal -1230 and decVal 3000: -12 plus -1 × (30
            // + 0.3)/60 = -12.505.
            if (degVal != 0x7FFF) {
                int integerPart = degVal / 100;
                int decimalPart = (degVal % 100);
                double auxDecimalPart = Math.round(decVal) / 10000.0;

                int signo = (degVal < 0) ? -1 : 1;
                result = integerPart + signo * ((Math.abs(decimalPart) + auxDecimalPart) / 60.0);
            }
            return result;
        }

        @Override
        public String toString() {
            // Locale.US keeps a dot as the decimal separator, and %f prints six decimals.
            return String.format(Locale.US, "%f\u00ba", getFloatValue());
        }

        public byte[] getValue() {
            // Two bytes from degVal, then two from decVal, each pair in the order that
            // Utils.intToWord returns.
            byte[] degBytes = Utils.intToWord(degVal);
            byte[] decBytes = Utils.intToWord(decVal);
            byte[] result = new byte[4];
            result[0] = degBytes[0];
            result[1] = degBytes[1];
            result[2] = decBytes[0];
            result[3] = decBytes[1];
            return result;
        }
    }

    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;

    public int file_n;
    public int fuel;

    public Coordinate latitude;
    public Coordinate longitude;

    public int s12FwMajor;
    public int s12FwMinor;

    public GpsStatus() {
        latitude = new Coordinate(0x7FFF, 0xFFFF);
        longitude = new Coordinate(0x7FFF, 0xFFFF);
    }

    public void clear() {
        year = 0;
        month = 0;
        day = 0;
        hour = 0;
        minute = 0;
        second = 0;

        file_n = 0;
        fuel = 0;

        // Resets the coordinates to 0 rather than to the 0x7FFF seed; both convert to 0.
        latitude.setCoordinates(0, 0);
        longitude.setCoordinates(0, 0);
    }

    public void update(final byte[] data) {
        // An array shorter than 20 bytes throws partway through, leaving the fields before the
        // failing index already updated.
        if (data == null) {
            return;
        }

        this.year = data[0] & 0xFF;
        this.month = data[1] & 0xFF;
        this.day = data[2] & 0xFF;

        this.hour = data[3] & 0xFF;
        this.minute = data[4] & 0xFF;
        this.second = data[5] & 0xFF;

        // Each byte pair is passed to Utils.wordToInt with the higher index first.
        this.file_n = Utils.wordToInt(data[7], data[6]);
        this.fuel = Utils.wordToInt(data[9], data[8]);

        this.latitude.setCoordinates(Utils.wordToInt(data[11], data[10]), Utils.wordToInt(data[13], data[12]));
        this.longitude.setCoordinates(Utils.wordToInt(data[15], data[14]), Utils.wordToInt(data[17], data[16]));

        this.s12FwMajor = data[18] & 0xFF;
        this.s12FwMinor = data[19] & 0xFF;
    }


    public void setDate(int... data) {
        // Values arrive with second first and year last, the reverse of the field order. Fewer
        // than six arguments throws.
        second = data[0];
        minute = data[1];
        hour = data[2];
        day = data[3];
        month = data[4];
        year = data[5];
    }
}
