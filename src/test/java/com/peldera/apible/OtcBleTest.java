package com.peldera.apible;

import com.peldera.apible.blecontrol.utils.BleUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OtcBleTest extends Host {
    @Test
    public void setUpLoadsTheAssets() {
        OtcBle otcBle = library();
        assertEquals(0x10, otcBle.getAddress("SN"));
        assertEquals(8, otcBle.getLength("SN"));
        assertEquals("0b10676e-6972-6565-6e69-676e4543544f", BleUuid.getUUID(11));
        assertTrue(otcBle.parser.getMap().containsKey("Heartbeat"));
    }

    @Test
    public void readsTheSerialNumber() throws Exception {
        OtcBle otcBle = connected();
        dongle.setTag("SN", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        offMain(() -> { otcBle.readSN(); return null; });
        assertEquals("0102030405060708", otcBle.serialNumber);
    }

    @Test
    public void writesThenReadsATag() throws Exception {
        OtcBle otcBle = connected();
        assertTrue(offMain(() -> otcBle.writeTag("autenticate01", 0x01020304, true)));
        byte[] read = offMain(() -> otcBle.readLongTag("autenticate01", true));
        assertEquals("01020304000000000000000000000000", Utils.byteToString(read));
        assertEquals(null, offMain(() -> otcBle.readLong(1, 0xFFFFF0, 64, true)));
        assertEquals("0304", Utils.byteToString(offMain(() -> otcBle.readLong(1, otcBle.getAddress("autenticate01") + 2, 2, false))));
    }
}
