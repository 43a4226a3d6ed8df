package com.peldera.apible;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import dongle.Dongle;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OtcBle3Test extends Host {
    @Test
    public void readsATagThroughTheQueue() {
        dongle = Dongle.place(MAC, "MMC0001");
        dongle.setFraming(true, null);
        dongle.setTag("autenticate01", new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        OtcBle3 otcBle3 = OtcBle3.getInstance();
        otcBle3.initWithContext(app);
        otcBle3.connect(MAC);
        until(otcBle3::isConnected);
        VarEx.getInstance().reset();
        AtomicReference<byte[]> read = new AtomicReference<>();
        VarEx.createVarExInternalRead("autenticate01", read::set);
        until(() -> read.get() != null);
        assertEquals("0102030405060708090A0B0C0D0E0F10", Utils.byteToString(read.get()));
    }
}
