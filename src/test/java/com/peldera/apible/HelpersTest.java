/*
 * Checks the library's helpers on their own under Robolectric: byte and checksum conversions in
 * Utils and Crc32, the ControlState codes, BleVariable and BleParser decoding, CarStatus, Crypt,
 * GpsStatus, Logger, asset and file access, and the Android glue for dialogs, services, toasts and
 * logs. Each test builds its own inputs and reads the results straight back, with no dongle
 * placed. Host resets the OtcBle singleton, the Crypt key and the crypt flag before each test. The
 * crypt and parser tests depend on that reset because they set this shared static state.
 */
package com.peldera.apible;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.peldera.apible.blecontrol.enums.ControlState;
import com.peldera.apible.blecontrol.service.HeartBeatService;
import com.peldera.apible.blecontrol.utils.Crc32;
import com.peldera.apible.blecontrol.utils.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends Host {
    /**
     * The same sixteen ASCII bytes serve as the Crypt key and as the key of a separate JCE cipher,
     * so output from one can be checked with the other.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void convertsAndChecksBytes() {
        // 0xCBF43926 is the standard CRC-32 check value for the ASCII digits 1 to 9, and both the
        // string and the byte-array entry points must give it.
        assertEquals(0xCBF43926, Crc32.computeString("123456789"));
        assertEquals(0xCBF43926, Crc32.computeBuffer("123456789".getBytes(StandardCharsets.US_ASCII)));
        // The euro sign is U+20AC, and computeString matches the CRC of the single byte 0xAC, so
        // it uses only the low eight bits of each char.
        assertEquals(Crc32.computeBuffer(new byte[]{(byte) 0xAC}), Crc32.computeString("\u20AC"));
        // Three- and four-byte conversions are most significant first: 0x123456 becomes 12 34 56.
        assertEquals("123456", Utils.byteToString(Utils.intToTripleByte(0x123456)));
        assertEquals(0x123456, Utils.tripleByteToInt((byte) 0x12, (byte) 0x34, (byte) 0x56));
        assertEquals(0xCAFEBABE, Utils.dwordToInt((byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE));
        assertEquals("CAFEBABE", Utils.byteToString(Utils.intToDword(0xCAFEBABE)));
        assertEquals(0xBEEF, Utils.wordToInt(Utils.intToWord(0xBEEF)[0], Utils.intToWord(0xBEEF)[1]));
        // 0xFF plus 1 gives 256, so the checksum is a sum of unsigned bytes that is not cut to one
        // byte.
        assertEquals(256, Utils.computeChecksum(new byte[]{(byte) 0xFF, 1}));
        // The frame reads 01, address 00 00 10, 00 00 01 for one payload byte, payload 05, then
        // 0x17, which is 0x01 + 0x10 + 0x01 + 0x05, the sum of every byte before it.
        assertEquals("010000100000010517", Utils.byteToString(Utils.createVarExWrite((byte) 1, new byte[]{5}, 0x10)));
        byte[] frame = new byte[20];
        frame[3] = 9;
        frame[18] = 7;
        // extractVarExCommand keeps the 16 bytes at offsets 3 to 18 of a 20-byte frame, so
        // frame[3] and frame[18] become its first and last bytes.
        byte[] command = Utils.extractVarExCommand(frame);
        assertEquals(16, command.length);
        assertEquals(9, command[0]);
        assertEquals(7, command[15]);
        // An odd-length hex string is padded with a leading zero nibble: "ABC" is read as 0ABC.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, Utils.stringToByte("ABC"));
        // 00 00 01 turning into 20 00 00 is the 24-bit value rotated right by three bits;
        // restoreBytes rotates it back.
        assertEquals("200000", Utils.byteToString(Utils.displaceBytes(new byte[]{0, 0, 1})));
        assertEquals("000001", Utils.byteToString(Utils.restoreBytes(new byte[]{0x20, 0, 0})));
        // The millisecond timestamp comes back as six one-byte binary fields, date first and then
        // time of day, taken in UTC so the result does not depend on the machine's zone.
        assertEquals("1D0218" + "0D2D1E", Utils.byteToString(Utils.getDateTimeWithMillisUTC(1709214330000L)));
        assertEquals("Command parameters out of range", Utils.getVarExError(3));
        assertEquals("No error", Utils.getVarExError(0));
        assertEquals("030201", Utils.byteToString(Utils.reverse(new byte[]{1, 2, 3})));
        // Bits come least significant first in a list of eight: 5 is binary 101, so entries 0 and
        // 2 are true.
        assertEquals(Arrays.asList(true, false, true, false, false, false, false, false), Utils.bitList(5));
        // Only the first n elements are copied, here 4 and 5 out of three.
        assertArrayEquals(new byte[]{4, 5}, Utils.listToArray(new ArrayList<>(Arrays.asList((byte) 4, (byte) 5, (byte) 6)), 2));
        // The lower bound is 40 rather than 50 to allow for timer granularity; Utils.wait must not
        // return much early.
        long start = System.currentTimeMillis();
        Utils.wait(this, 50);
        assertTrue(System.currentTimeMillis() - start >= 40);
    }

    @Test
    public void controlStatesAndVariables() {
        // Codes 0 to 4 map to states and back, and valueOf returns null for an unknown code rather
        // than throwing.
        for (int code = 0; code < 5; code++)
            assertEquals(code, ControlState.valueOf(code).getValue());
        assertNull(ControlState.valueOf(5));
        // Integer values are little-endian: 40 E2 01 is 0x01E240, which is 123456.
        assertEquals(123456, new BleVariable(new byte[]{0x40, (byte) 0xE2, 0x01}).getIntValue());
        // A single byte is read unsigned, so 0xC8 gives 200 and not -56.
        assertEquals(200, new BleVariable(new byte[]{(byte) 200}).getIntValue());
        assertTrue(new BleVariable(new byte[]{1}).getBitValue());
        // Float values are read in big-endian order, the order ByteBuffer.putFloat writes, unlike
        // the little-endian integers.
        assertEquals(1.5f, new BleVariable(ByteBuffer.allocate(4).putFloat(1.5f).array()).getFloatValue(), 0);
    }

    @Test
    public void parsesBitRangesAndIgnoresShortCarData() {
        // Lines starting with # are skipped, so the map holds two entries. Each entry is a name
        // and a source characteristic, followed by numbers that select the bits.
        BleParser parser = new BleParser("# comment\nA;9;0;2;1;5\nB;10;0;0;0;8");
        // Taken least significant first, 1C 08 is 0x081C. Dropping the two low bits and keeping
        // twelve gives 0x207, which comes back least significant first as 07 02.
        assertArrayEquals(new byte[]{7, 2}, parser.get("A", new byte[]{0x1C, 0x08}));
        // An unknown name gives null.
        assertNull(parser.get("C", new byte[]{0}));
        assertEquals(2, parser.getMap().size());

        CarStatus car = new CarStatus();
        // A status frame shorter than 20 bytes leaves the car marked as having no data.
        car.update(new byte[19], new byte[20], new byte[20]);
        assertFalse(car.hasAnyData);
        // With the third frame null, nothing is stored, even though the other two frames are full
        // length.
        car.update(new byte[20], new byte[20], null);
        assertFalse(car.contains(Constants.FUEL));

        // CarStatus decodes through the parser held by the OtcBle singleton, so this one-entry
        // parser makes FUEL_GAUGE, the field Constants.FUEL reads, the only known variable.
        OtcBle.getInstance().parser = new BleParser("FUEL_GAUGE;9;0;0;0;8");
        car.update(new byte[20], new byte[20], new byte[20]);
        assertEquals(0, (int) car.getIntVar(Constants.FUEL));
        // Names missing from the parser give null from every typed getter.
        assertNull(car.getIntVar(Constants.ODOMETER));
        assertNull(car.getBitVar(Constants.DOORS));
        assertNull(car.getFloatVar("Longitude"));
    }

    @Test
    public void cryptRoundTrips() throws Exception {
        byte[] block = "sixteen bytes!!!".getBytes(StandardCharsets.US_ASCII);
        // Host cleared the key, so until one is set, encrypt returns its input unchanged.
        assertFalse(Crypt.hasKey());
        assertArrayEquals(block, Crypt.encrypt(block));
        byte[] key = KEY.clone();
        Crypt.setKeySpec(key);
        // setKeySpec overwrites the array it is given with zeros, so callers that still need the
        // key pass a copy.
        assertArrayEquals(new byte[16], key);
        assertTrue(Crypt.hasKey());
        // With a key set, the block changes, and decrypt undoes encrypt.
        assertFalse(Arrays.equals(block, Crypt.encrypt(block)));
        assertArrayEquals(block, Crypt.decrypt(Crypt.encrypt(block)));

        // Crypt.decrypt with an IV undoes standard AES/CBC with PKCS5 padding done under the same
        // key and IV.
        byte[] iv = new byte[16];
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        assertEquals("a log", new String(Crypt.decrypt(cbc.doFinal("a log".getBytes(StandardCharsets.US_ASCII)), iv), StandardCharsets.US_ASCII));

        byte[] frame = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        byte[] sent = Crypt.encryptBle(frame);
        // The first three bytes 01 02 03 go out as 60 20 40, which is the same three-bit right
        // rotation of the 24-bit value that displaceBytes makes.
        assertEquals("602040", Utils.byteToString(sent, 3));
        assertArrayEquals(frame, Crypt.decryptBle(sent));
        // With usesCrypt set, Utils.decrypt gives the same full 20-byte frame as decryptBle.
        OtcBle.usesCrypt = true;
        assertArrayEquals(frame, Utils.decrypt(sent.clone()));
        // The first 16 bytes of Utils.encrypt's output decrypt as one AES block to the frame's
        // first 16 bytes.
        assertArrayEquals(Arrays.copyOf(frame, 16), Crypt.decrypt(Arrays.copyOf(Utils.encrypt(frame), 16)));
    }

    @Test
    public void gpsCoordinates() {
        // A new GpsStatus starts at zero coordinates.
        GpsStatus gps = new GpsStatus();
        assertEquals(0, gps.latitude.getFloatValue(), 0);
        // As the assertions below read them: byte 0 is the year, bytes 6 and 7 the file number
        // least significant first, and byte 8 fuel. Bytes 10 to 13 hold the latitude, 14 to 17 the
        // longitude, and byte 19 a firmware minor number.
        byte[] data = {26, 5, 17, 10, 30, 45, 2, 1, 50, 0, 0x1B, 0x10, (byte) 0x88, 0x13, (byte) 0xE5, (byte) 0xEF, 0, 0, 3, 4};
        gps.update(data);
        assertEquals(26, gps.year);
        assertEquals(0x0102, gps.file_n);
        assertEquals(50, gps.fuel);
        // The latitude words 0x101B = 4123 and 0x1388 = 5000 give degrees times 100 plus minutes,
        // then ten-thousandths of a minute: 41 degrees 23.5 minutes.
        assertEquals(41 + 23.5 / 60, gps.latitude.getFloatValue(), 1e-6);
        // The longitude word 0xEFE5 is signed -4123, so the value is -41 degrees 23 minutes with a
        // zero fraction.
        assertEquals(-41 - 23 / 60.0, gps.longitude.getFloatValue(), 1e-6);
        // 0xFFE2 is -30, that is minus thirty minutes or -0.5 degrees, so the sign holds even with
        // zero degrees.
        data[14] = (byte) 0xE2;
        data[15] = (byte) 0xFF;
        gps.update(data);
        assertEquals(-0.5, gps.longitude.getFloatValue(), 1e-6);
        // toString prints six decimals followed by the º sign.
        assertEquals("41.391667\u00ba", gps.latitude.toString());
        // getValue returns each 16-bit word with its bytes swapped, most significant first.
        assertArrayEquals(new byte[]{0x10, 0x1B, 0x13, (byte) 0x88}, gps.latitude.getValue());
        assertEquals(4, gps.s12FwMinor);
        assertEquals(41 + 23.5 / 60, Utils.calculateGps(new byte[]{0x1B, 0x10, (byte) 0x88, 0x13}), 1e-5);
        // 0x7FFF as the degree word makes calculateGps return 0.
        assertEquals(0, Utils.calculateGps(new byte[]{(byte) 0xFF, 0x7F, 0, 0}), 0);
        // setDate takes its fields from second up to year, so the first argument lands in second
        // and the last in year.
        gps.setDate(1, 2, 3, 4, 5, 6);
        assertEquals(1, gps.second);
        assertEquals(6, gps.year);
        gps.clear();
        assertEquals(0, gps.year);
        assertEquals(0, gps.latitude.getFloatValue(), 0);
    }

    @Test
    public void logsToAFile() {
        // The static s_currentFile is cleared so that this test starts a fresh log and getLog
        // begins empty.
        ReflectionHelpers.setStaticField(Logger.class, "s_currentFile", null);
        Logger.clearAddedLines();
        assertEquals("", Logger.getLog());
        OtcBle.getInstance().setContext(app);
        Logger.log("Read", "first");
        Logger.log("Write", "second");
        assertEquals(2, Logger.getAddedLines());
        // Each call adds one line ending in "tag: message".
        String[] lines = Logger.getLog().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[1].endsWith("Write: second"));
        // clearAddedLines resets only the counter; the log still holds both lines.
        Logger.clearAddedLines();
        assertEquals(0, Logger.getAddedLines());
        assertEquals(2, Logger.getLog().split("\n").length);
    }

    @Test
    public void readsAssetsAndFiles() throws Exception {
        // readCSV splits each row on the given separator. Row 1, column 3 of ble_spec.csv is SN,
        // and a missing asset gives an empty list rather than an exception.
        assertEquals("SN", Utils.readCSV("ble_spec.csv", app, ",").get(1)[3]);
        assertTrue(Utils.readCSV("missing.csv", app, ",").isEmpty());
        String text = Utils.readAssetFile("bleCharacteristics.csv", app);
        assertTrue(text.startsWith("# name;source"));
        // The text reader gives an empty string for a missing asset.
        assertEquals("", Utils.readAssetFile("missing.csv", app));
        // The byte reader returns 505 bytes matching the start of the text, but on uuids.csv it
        // runs out of data and throws EOFException. It therefore reads a set count of bytes rather
        // than stopping at the asset's end.
        assertArrayEquals(Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), 505), Utils.readAssetFile(app, "bleCharacteristics.csv"));
        assertThrows(EOFException.class, () -> Utils.readAssetFile(app, "uuids.csv"));

        try (FileOutputStream out = app.openFileOutput("trace.log", Context.MODE_PRIVATE)) {
            out.write(new byte[]{1, 2, 3});
        }
        // loadFile reads from the app's private files, where openFileOutput wrote, and gives null
        // for a file that is not there.
        assertArrayEquals(new byte[]{1, 2, 3}, Utils.loadFile("trace.log", app));
        assertNull(Utils.loadFile("none.log", app));

        // saveFileToExternal writes into the public Downloads directory, which the test creates
        // first in case it does not exist yet.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.mkdirs() || downloads.isDirectory());
        Utils.saveFileToExternal("export.log", new byte[]{4, 5});
        assertEquals(2, new File(downloads, "export.log").length());
    }

    @Test
    public void androidHelpers() {
        OtcBle.getInstance().setContext(app);
        // A set-up Activity is needed for the dialog to be shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean ok = new AtomicBoolean();
        Utils.makeAlert(activity, "Update the dongle", () -> ok.set(true));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Update the dongle", shadowOf(dialog).getMessage().toString());
        // The click handler runs only once the main looper is idled, so ok is checked after that.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok.get());

        // appInBackground goes by the importance of this package's process, so a foreground entry
        // gives false and IMPORTANCE_CACHED gives true.
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        assertFalse(Utils.appInBackground(app));
        assertFalse(Utils.isServiceRunning(HeartBeatService.class, app));
        // tryStartService starts the service only when ActivityManager does not list it as
        // running, and it returns whether it did. Once the running list holds HeartBeatService,
        // the second call returns false.
        assertTrue(Utils.tryStartService(HeartBeatService.class, app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HeartBeatService.class.getName(), started.getComponent().getClassName());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, HeartBeatService.class);
        shadowOf(manager).setServices(Collections.singletonList(running));
        assertFalse(Utils.tryStartService(HeartBeatService.class, app));
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertTrue(Utils.appInBackground(app));

        AtomicBoolean ran = new AtomicBoolean();
        // Called on the main thread, runOnUiThread runs the action at once, so ran is true without
        // idling the looper.
        Utils.runOnUiThread(() -> ran.set(true));
        assertTrue(ran.get());
        // The toast is posted and shows only after the looper runs.
        Utils.showToast("Connected");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        // errorLog logs at ERROR level under the given tag and keeps the throwable with the entry.
        Utils.errorLog("Dongle", "failed", new IllegalStateException("x"));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Dongle").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("x", item.throwable.getMessage());
    }
}
