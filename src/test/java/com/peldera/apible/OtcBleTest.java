/*
 * Tests OtcBle end to end against a placed Dongle: asset loading, MAC checks, scanning, connecting
 * and reconnecting, and tag reads and writes over the command and answer characteristics. It also
 * covers permission checks, car-data decoding, characteristic reads and writes, and the encrypted
 * link. Most tests start from connected(), which connects by a lower-case MAC and waits. Calls
 * that block for an answer go through offMain so the main looper keeps delivering Bluetooth
 * callbacks, while asynchronous calls are awaited with until. Several tests shrink the private
 * timeout field by reflection so that an unanswered read or write gives up quickly.
 */
package com.peldera.apible;

import com.peldera.apible.blecontrol.enums.ControlState;
import com.peldera.apible.blecontrol.service.HeartBeatService;
import com.peldera.apible.blecontrol.utils.BleLibrary;
import com.peldera.apible.blecontrol.utils.BleUuid;
import com.peldera.apible.blecontrol.utils.ScannedDevice;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import dongle.Dongle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtcBleTest extends Host {
    /**
     * Eight bytes, the length of the SN tag.
     */
    private static final byte[] SN = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};

    @Test
    public void setUpLoadsTheAssets() {
        OtcBle otcBle = library();
        // Addresses and lengths come from the assets that createBleLibrary loads.
        assertEquals(0x010800, otcBle.getAddress("TRACKLOG_PTR"));
        assertEquals(8, otcBle.getLength("SN"));
        // The characteristic number becomes the first byte of the UUID: 11 gives 0b.
        assertEquals("0b10676e-6972-6565-6e69-676e4543544f", BleUuid.getUUID(11));
        // Heartbeat is byte 8 of its frame.
        assertArrayEquals(new byte[]{8}, otcBle.parser.get("Heartbeat", new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 8, 9}));
        // characteristics is keyed by lower-case UUID strings.
        assertTrue(otcBle.characteristics.containsKey("0110676e-6972-6565-6e69-676e4543544f"));
    }

    @Test
    public void keepsOnlyValidChangedMacs() {
        OtcBle otcBle = library();
        // A non-hex digit, dashes and a third digit in the last group are all rejected, leaving
        // the MAC empty.
        otcBle.setDeviceMac("00:11:22:33:44:5g");
        otcBle.setDeviceMac("00-11-22-33-44-55");
        otcBle.setDeviceMac("00:11:22:33:44:555");
        assertEquals("", otcBle.getDeviceMac());
        // Lower-case, colon-separated hex is kept as given.
        otcBle.setDeviceMac("aa:bb:cc:dd:ee:ff");
        assertEquals("aa:bb:cc:dd:ee:ff", otcBle.getDeviceMac());
        otcBle.clearDeviceMac();
        assertEquals("", otcBle.getDeviceMac());
    }

    @Test
    public void scanCollectsDevicesAndPicksTheDongle() {
        OtcBle otcBle = library();
        Dongle.place(MAC, "MMC0001");
        Dongle.place("00:11:22:33:44:66", "Headset");
        otcBle.startScan();
        // The scan map holds every device found, but getScannedDevice picks the dongle, and the
        // headset is not listed by address.
        until(() -> otcBle.getScanMap().size() == 2);
        assertEquals(MAC, BleLibrary.getScannedDevice().getDevice().getAddress());
        assertNull(ScannedDevice.getScannedDeviceByAddress("00:11:22:33:44:66"));
        otcBle.stopScan();
        assertFalse(otcBle.getBleLibrary().isScanning());

        List<String> names = new ArrayList<>();
        // With a listener set, every device found is reported, the headset included.
        otcBle.setOnDeviceFound(device -> names.add(device.getName()));
        otcBle.startScan();
        until(() -> names.size() == 2);
        assertTrue(names.contains("Headset"));
    }

    @Test
    public void connectsDisconnectsAndReconnects() {
        OtcBle otcBle = connected();
        AtomicInteger connects = new AtomicInteger(), disconnects = new AtomicInteger();
        // The counters are attached after connecting, so only the reconnect counts as a connect.
        otcBle.setBleControl(counting(connects, disconnects));
        otcBle.disconnect();
        until(() -> !otcBle.isConnected() && disconnects.get() == 1);
        otcBle.reconnect();
        until(() -> otcBle.isConnected() && connects.get() == 1);
    }

    @Test
    public void connectsThroughTheScan() {
        dongle = Dongle.place(MAC, "MMC0001");
        OtcBle otcBle = library();
        otcBle.setDeviceMac(MAC.toLowerCase(Locale.US));
        // connectByScan returns true at once, and the connection follows through the looper.
        assertTrue(otcBle.connectByScan());
        until(otcBle::isConnected);
        otcBle.disconnect();
        until(() -> !otcBle.isConnected());

        otcBle.startScan();
        until(() -> BleLibrary.getScannedDevice() != null);
        // The looper is stepped one task at a time so the brief connecting state can be seen;
        // idling it fully could pass straight to connected.
        otcBle.connectDevice(BleLibrary.getScannedDevice());
        boolean connecting = false;
        while (!otcBle.isConnected()) {
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                shadowOf(Looper.getMainLooper()).runOneTask();
            connecting |= otcBle.isConnecting();
        }
        assertTrue(connecting);
        assertTrue(otcBle.getBleLibrary().isGattServiceAvailable());
    }

    @Test
    public void readsTags() throws Exception {
        OtcBle otcBle = connected();
        dongle.setTag("SN", SN);
        dongle.setTag("autenticate02", new byte[]{(byte) 0xA5, 0x5A});
        dongle.setValue(0x0B, "WBA12345678901234".getBytes(StandardCharsets.US_ASCII));
        List<String> progress = new ArrayList<>();
        // readSN reports its progress once, with current equal to total.
        otcBle.onFileTransferUpdate = (current, total) -> progress.add(current + "/" + total);
        offMain(() -> {
            otcBle.readSN();
            otcBle.readVin();
            return null;
        });
        // The serial number is the SN tag as upper-case hex, and the VIN is its ASCII text.
        assertEquals("123456789ABCDEF0", otcBle.serialNumber);
        assertTrue(otcBle.hasReadSN());
        assertEquals("[10/10]", progress.toString());
        assertEquals("WBA12345678901234", otcBle.vin);
        // The tag is sixteen bytes long, so the two bytes set are followed by fourteen zeros.
        assertEquals("A55A0000000000000000000000000000", offMain(() -> otcBle.getStringValue("autenticate02")));
        // A raw read of eight bytes at 0x10, the SN tag's address, gives the same bytes.
        assertArrayEquals(SN, offMain(() -> otcBle.readLong(1, 0x10, 8, false)));

        // Setting the serial number by hand clears the flag that says it was read from the dongle.
        otcBle.setSN("0102");
        assertFalse(otcBle.hasReadSN());
    }

    @Test
    public void aDongleErrorAnswerGivesNull() throws Exception {
        OtcBle otcBle = connected();
        dongle.setTag("SN", SN);
        // A read past the dongle's range, or one with 7 as its first argument, is answered with an
        // error, and readLong gives null.
        assertNull(offMain(() -> otcBle.readLong(1, 0x01FFF0, 64, true)));
        assertNull(offMain(() -> otcBle.readLong(7, 0x10, 8, true)));
        // A failing write returns normally and leaves the link usable, as the next reads show.
        offMain(() -> otcBle.writeLong(3, 0x01FFFF, new byte[]{1, 2}, false));
        // readLongTag gives the same bytes with either flag.
        assertArrayEquals(SN, offMain(() -> otcBle.readLongTag("SN", true)));
        assertArrayEquals(SN, offMain(() -> otcBle.readLongTag("SN", false)));

        // The answer can't be read: the read gives up
        ReflectionHelpers.setField(otcBle, "timeout", 30);
        // Characteristic 0x06 carries the answer, so failing its reads leaves nothing to read, and
        // the read gives up after the shortened timeout.
        dongle.failingReads.add(0x06);
        assertNull(offMain(() -> otcBle.readLong(1, 0x10, 8, true)));
    }

    @Test
    public void frameNumbersSkipZero() throws Exception {
        OtcBle otcBle = connected();
        dongle.setTag("SN", SN);
        // Frame numbers wrap from 255 to 1, skipping 0.
        otcBle.numFrame = (byte) 255;
        assertArrayEquals(SN, offMain(() -> otcBle.readLongTag("SN", false)));
        assertEquals(1, otcBle.numFrame);

        // Past answer frame 127, a late answer is still told from the one before it
        assertEquals(2100, offMain(() -> otcBle.readLong(1, 0, 2100, true)).length);
        // With late set, the Dongle answers late, yet both writes and the read still succeed.
        dongle.late = true;
        assertTrue(offMain(() -> otcBle.writeTag("autenticate01", (byte) 1, true)));
        assertTrue(offMain(() -> otcBle.writeTag("autenticate01", (byte) 2, true)));
        assertArrayEquals(SN, offMain(() -> otcBle.readLongTag("SN", true)));
    }

    @Test
    public void writesTags() throws Exception {
        OtcBle otcBle = connected();
        offMain(() -> {
            // Byte, short and int values are written most significant first: 0x0102 gives 01 02,
            // and 0x0A0B0C0D fills the first four of the SN tag's eight bytes.
            assertTrue(otcBle.writeTag("autenticate01", (byte) 7, true));
            assertTrue(otcBle.writeTag("autenticate02", (short) 0x0102, false));
            assertTrue(otcBle.writeTag("SN", 0x0A0B0C0D, false));
            // The array form returns the answer, whose first byte is 1 here.
            assertEquals(1, otcBle.writeTag("statlog_00", new byte[]{9}, true)[0]);
            assertTrue(otcBle.writeLong(4, 0x2000, new byte[40], true));
            // register writes 01 FF to REGPROC_W, and unregister later writes CD FF.
            assertTrue(otcBle.register());
            // sendCertificate writes the twenty bytes into SMCERT.
            otcBle.sendCertificate(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20});
            return null;
        });
        assertEquals(7, dongle.getTag("autenticate01")[0]);
        assertEquals("0102", Utils.byteToString(dongle.getTag("autenticate02"), 2));
        assertEquals(9, dongle.getTag("statlog_00")[0]);
        assertEquals("0A0B0C0D00000000", Utils.byteToString(dongle.getTag("SN")));
        assertEquals("01FF", Utils.byteToString(dongle.getTag("REGPROC_W")));
        assertEquals(20, dongle.getTag("SMCERT")[19]);
        offMain(() -> {
            otcBle.unregister();
            return null;
        });
        assertEquals("CDFF", Utils.byteToString(dongle.getTag("REGPROC_W")));
        offMain(() -> {
            // writeLongNoResponse returns before the dongle applies the write, so the test polls
            // the tag.
            otcBle.writeLongNoResponse(3, dongle.address("autenticate01"), new byte[]{5, 6}, false);
            return null;
        });
        until(() -> dongle.getTag("autenticate01")[1] == 6);

        // Neither the acknowledgement nor the answer can be read: the write gives up
        ReflectionHelpers.setField(otcBle, "timeout", 200);
        // 0x04 carries the acknowledgement and 0x06 the answer.
        dongle.failingReads.addAll(Arrays.asList(0x04, 0x06));
        assertFalse(offMain(() -> otcBle.writeTag("autenticate01", (byte) 8, true)));
    }

    @Test
    public void asksTheDongleForPermission() throws Exception {
        OtcBle otcBle = connected();
        dongle.setTag("autenticate01", new byte[]{1});
        // checkPermission writes the requested state to the phoneState tag and returns the
        // dongle's answer.
        assertTrue(offMain(() -> otcBle.checkPermission(ControlState.TRACKLOG)));
        assertEquals(ControlState.TRACKLOG.getValue(), dongle.getTag("phoneState")[0]);
        // The first of getAuthenticateValues is autenticate01 as hex.
        assertEquals("01000000000000000000000000000000", offMain(otcBle::getAuthenticateValues)[0]);

        dongle.refusePermission = true;
        assertFalse(offMain(() -> otcBle.checkPermission(ControlState.STATUSLOG)));
        // After a refusal, the first value is empty.
        assertEquals("", offMain(otcBle::getAuthenticateValues)[0]);
        // With semaphore cleared, checkPermission returns true even though the dongle still
        // refuses.
        otcBle.semaphore = false;
        assertTrue(offMain(() -> otcBle.checkPermission(ControlState.FOTA)));
    }

    @Test
    public void updatesTheCarData() {
        OtcBle otcBle = connected();
        byte[] status = new byte[20];
        status[0] = 42;
        status[1] = 0x40;
        status[2] = (byte) 0xE2;
        status[3] = 0x01;
        status[6] = 0x18;
        byte[] gps = new byte[20];
        gps[0] = 26;
        gps[10] = 0x1B;
        gps[11] = 0x10;
        dongle.setValue(0x09, status);
        dongle.setValue(0x0A, gps);
        dongle.setValue(0x0B, "WBA12345678901234".getBytes(StandardCharsets.US_ASCII));
        // readBle only starts each read. readInstantCharacteristic returns the cached value, which
        // stays null until the read lands.
        for (int n = 0x09; n <= 0x0B; n++)
            otcBle.readBle(n);
        until(() -> otcBle.readInstantCharacteristic(0x09) != null && otcBle.readInstantCharacteristic(0x0A) != null
                && otcBle.readInstantCharacteristic(0x0B) != null);
        // One updateCarData call fires both the library's listener and the CarStatus listener,
        // hence the count of 2.
        AtomicInteger updates = new AtomicInteger();
        otcBle.setOnUpdatedValues(updates::incrementAndGet);
        otcBle.carStatus.onUpdate = updates::incrementAndGet;

        otcBle.updateCarData();
        CarStatus car = otcBle.carStatus;
        assertEquals(2, updates.get());
        // Byte 0 of the status is fuel and bytes 1 to 3 the odometer, least significant first.
        // 0x18 in byte 6 sets the doors and KL15 bits, while hazards stay clear.
        assertEquals(42, (int) car.getIntVar(Constants.FUEL));
        assertEquals(123456, (int) car.getIntVar(Constants.ODOMETER));
        assertTrue(car.getBitVar(Constants.DOORS));
        assertTrue(car.getBitVar(Constants.KL15));
        assertFalse(car.getBitVar(Constants.HAZARDS));
        assertEquals(0, (byte) car.getByteVar("TracklogStart"));
        assertArrayEquals(new byte[]{0x1B, 0x10, 0, 0}, car.getByteArrayVar("Latitude"));
        assertEquals(0f, car.getFloatVar("Longitude"), 0);
        assertTrue(car.getRawData().containsKey("FUEL_GAUGE"));
        assertEquals(26, otcBle.gpsStatus.year);
        // GPS bytes 10 and 11, 1B 10, make 4123, which is 41 degrees 23 minutes.
        assertEquals(41 + 23 / 60.0, otcBle.gpsStatus.latitude.getFloatValue(), 0.0001);

        // clear empties the car status and resets its data flag.
        otcBle.clear();
        assertFalse(car.contains(Constants.FUEL));
        assertFalse(car.hasAnyData);
    }

    @Test
    public void readsWritesAndSubscribesToCharacteristics() throws Exception {
        OtcBle otcBle = connected();
        dongle.setTag("SN", SN);
        byte[] frame = new byte[20];
        frame[0] = 5;
        frame[2] = 8;
        // A hand-built read request: byte 0 is 5 and byte 2 is 8, then come 01, address 00 00 10,
        // length 00 00 08 and 0x19, which is 0x01 + 0x10 + 0x08.
        System.arraycopy(new byte[]{1, 0, 0, 0x10, 0, 0, 8, 0x19}, 0, frame, 3, 8);
        otcBle.writeCharacteristic(2, frame);
        // The acknowledgement on 0x04 starts with the request's byte 0, and the answer on 0x06
        // holds the SN at offsets 4 to 11.
        assertEquals(5, offMain(() -> otcBle.readCharacteristic(0x04))[0]);
        byte[] answer = offMain(() -> otcBle.readCharacteristic(0x06));
        assertArrayEquals(SN, Arrays.copyOfRange(answer, 4, 12));

        // The write to 0x99 must leave these HeartBeatService counters as set.
        HeartBeatService.heartbeat = 1;
        HeartBeatService.beats = 7;
        otcBle.writeCharacteristic("9910676e-6972-6565-6e69-676e4543544f", new byte[]{0, 0x33});
        until(() -> otcBle.readInstantCharacteristic(0x09) != null);
        assertEquals(0x33, otcBle.readInstantCharacteristic(0x09)[8]);
        assertEquals(1, HeartBeatService.heartbeat);
        assertEquals(7, HeartBeatService.beats);

        // Once subscribed, a change to 0x0A is stored in characteristics without an explicit read.
        assertTrue(otcBle.subscribeToCharacteristic("0a10676e-6972-6565-6e69-676e4543544f", true));
        byte[] gps = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        dongle.setValue(0x0A, gps);
        until(() -> Arrays.equals(gps, otcBle.characteristics.get("0a10676e-6972-6565-6e69-676e4543544f")));

        // A read or a write the radio refuses holds up none after it
        ReflectionHelpers.setField(otcBle, "timeout", 300);
        dongle.setValue(0x0B, SN);
        dongle.refuseReads = 1;
        // Only one read is refused: it gives null, and the next read of 0x0B succeeds.
        assertNull(offMain(() -> otcBle.readCharacteristic(0x0B)));
        assertArrayEquals(SN, Arrays.copyOf(offMain(() -> otcBle.readCharacteristic(0x0B)), 8));
        // The refused write is the first one, carrying 0x44. The wait passes only once that value
        // reaches the dongle, and the second write is not held up.
        dongle.refuseWrites = 1;
        otcBle.writeCharacteristic("9910676e-6972-6565-6e69-676e4543544f", new byte[]{0, 0x44});
        otcBle.writeCharacteristic(2, frame);
        until(() -> dongle.getValue(0x09)[8] == 0x44);
    }

    @Test
    public void encryptsTheLink() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        OtcBle otcBle = connected();
        dongle.setFraming(true, key);
        dongle.setTag("SN", SN);
        dongle.setValue(0x09, new byte[]{9, 8, 7, 6, 5, 4, 3, 2, 1});
        // Crypt gets a copy because setKeySpec zeroes its argument. Both the tag read and the
        // characteristic read then go over the encrypted link.
        Crypt.setKeySpec(key.clone());
        OtcBle.usesCrypt = true;
        assertArrayEquals(SN, offMain(() -> otcBle.readLongTag("SN", true)));
        // Only the nine bytes of the stored value are compared.
        assertEquals("090807060504030201", Utils.byteToString(offMain(() -> otcBle.readCharacteristic(0x09)), 9));
    }
}
