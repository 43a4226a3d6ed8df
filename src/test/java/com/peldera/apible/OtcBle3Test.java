/*
 * Drives OtcBle3 against a placed Dongle: asset lookups, a scan with Bluetooth off and then on,
 * connecting by MAC, plain and encrypted characteristic reads and writes, notifications, and the
 * VarEx command queue. Each test places a dongle and calls initWithContext before anything else.
 * It then waits with until, so the main looper delivers the callbacks. The characteristic UUIDs
 * differ only in their first byte, which is the characteristic number.
 */
package com.peldera.apible;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import dongle.Dongle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtcBle3Test extends Host {
    /**
     * The status characteristic, number 0x09.
     */
    private static final UUID CH9 = UUID.fromString("0910676e-6972-6565-6e69-676e4543544f");

    /**
     * Returns only once the library reports the link connected, so callers can issue reads at
     * once.
     */
    private OtcBle3 connect() {
        dongle = Dongle.place(MAC, "MMC0001");
        OtcBle3 otcBle3 = OtcBle3.getInstance();
        otcBle3.initWithContext(app);
        otcBle3.connect(MAC);
        until(otcBle3::isConnected);
        return otcBle3;
    }

    @Test
    public void scansConnectsReadsWritesAndSubscribes() {
        dongle = Dongle.place(MAC, "MMC0001");
        OtcBle3 otcBle3 = OtcBle3.getInstance();
        otcBle3.initWithContext(app);
        assertEquals(0x10, otcBle3.getAddress("SN"));
        assertEquals(1024, otcBle3.getLength("statlog_PTR"));

        // A scan with Bluetooth off fails at once, and quietly
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // A scan with the adapter off must not throw on the calling thread. The handler records
        // any uncaught exception, and the previous handler is put back before checking.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        otcBle3.scanDevices(result -> true);
        Thread.currentThread().setUncaughtExceptionHandler(handler);
        assertNull(crash.get());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AtomicReference<String> found = new AtomicReference<>();
        otcBle3.scanDevices(result -> {
            found.set(result.getBleDevice().getName() + " " + result.getBleDevice().getMacAddress());
            return true;
        });
        until(() -> found.get() != null);
        otcBle3.cancelScan();
        assertEquals("MMC0001 " + MAC, found.get());

        otcBle3.connect(MAC);
        // connect returns at once in the connecting state; the connected state follows through the
        // looper.
        assertTrue(otcBle3.isConnecting());
        until(otcBle3::isConnected);
        AtomicBoolean written = new AtomicBoolean();
        // A write of 00 x to characteristic 0x99 shows up in the Dongle as byte 8 of the 0x09
        // status, so reading 0x09 back proves the write arrived.
        otcBle3.writeCharacteristic(UUID.fromString("9910676e-6972-6565-6e69-676e4543544f"), new byte[]{0, 0x21}, written::set);
        until(written::get);
        AtomicReference<byte[]> read = new AtomicReference<>();
        otcBle3.readCharacteristic(CH9, read::set);
        until(() -> read.get() != null);
        assertEquals(0x21, read.get()[8]);

        List<byte[]> notified = new ArrayList<>();
        otcBle3.subscribeToCh9(notified::add);
        byte[] status = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        // The value is set again on every pass, so a change is sent after the subscription is in
        // place, whatever the timing.
        until(() -> {
            dongle.setValue(0x09, status);
            return !notified.isEmpty();
        });
        assertArrayEquals(status, notified.get(0));

        byte[] key = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        dongle.setFraming(true, key);
        // Both sides hold the same key; Crypt gets a copy because setKeySpec zeroes its argument.
        Crypt.setKeySpec(key.clone());
        read.set(null);
        otcBle3.readCharacteristicCrypt(CH9, read::set);
        until(() -> read.get() != null);
        // Only the first 19 of the 20 bytes are compared.
        assertArrayEquals(Arrays.copyOf(status, 19), Arrays.copyOf(read.get(), 19));
        written.set(false);
        byte[] frame = new byte[20];
        frame[0] = 0x42;
        // The Dongle reads back on 0x03 what was written to 0x01, so a 0x42 in byte 0 shows that
        // the encrypted write and read agree.
        otcBle3.writeCharacteristicCrypt(UUID.fromString("0110676e-6972-6565-6e69-676e4543544f"), frame, written::set);
        until(written::get);
        read.set(null);
        otcBle3.readCharacteristicCrypt(UUID.fromString("0310676e-6972-6565-6e69-676e4543544f"), read::set);
        until(() -> read.get() != null);
        assertEquals(0x42, read.get()[0]);

        otcBle3.disconnect();
        // disconnect clears both flags before it returns.
        assertFalse(otcBle3.isConnected() || otcBle3.isConnecting());
    }

    @Test
    public void queuesReadsAndWrites() throws Exception {
        OtcBle3 otcBle3 = connect();
        dongle.setFraming(true, null);
        dongle.setTag("autenticate01", new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        // The VarEx singleton is reset so that no command left by another test is queued ahead of
        // these.
        VarEx.getInstance().reset();
        AtomicReference<byte[]> read = new AtomicReference<>();
        VarEx.createVarExInternalRead("autenticate01", read::set);
        until(() -> read.get() != null);
        // The internal read returns the tag's sixteen bytes.
        assertEquals("0102030405060708090A0B0C0D0E0F10", Utils.byteToString(read.get()));

        VarEx.VarExCommand write = new VarEx.VarExCommand();
        write.write = true;
        // The address comes from the asset table that initWithContext loaded.
        write.address = otcBle3.getAddress("SMCERT");
        write.payload = "a certificate of 30 characters".getBytes(StandardCharsets.US_ASCII);
        AtomicBoolean written = new AtomicBoolean();
        write.onWrite = written::set;
        // bake is called after the fields are set and before the command is queued.
        write.bake();
        VarEx.getInstance().addVarExCommand(write);
        until(written::get);
        // Only the first 30 bytes, the payload's length, are compared.
        assertEquals("a certificate of 30 characters", new String(dongle.getTag("SMCERT"), 0, 30, StandardCharsets.US_ASCII));
    }
}
