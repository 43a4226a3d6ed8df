/*
 * Runs the library's background services under Robolectric against the simulated dongle and checks
 * their results. These are the heartbeat echoed into the car status, repeated car-data refreshes,
 * the main service's connect, drop and time-out cycle, and log downloads that walk the dongle's
 * table of block pointers. Each service is steered through static fields that a test sets before
 * startCommand and clears at its end. logBlock and carWithLogs lay out the dongle memory and the
 * car status that the log walks read.
 */
package com.peldera.apible;

import com.peldera.apible.blecontrol.enums.ControlState;
import com.peldera.apible.blecontrol.service.FileTransfer;
import com.peldera.apible.blecontrol.service.HeartBeatService;
import com.peldera.apible.blecontrol.service.SimpleMainService;
import com.peldera.apible.blecontrol.service.UpdateCarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.concurrent.atomic.AtomicInteger;

import dongle.Dongle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends Host {
    @Test
    public void heartbeatAdvancesOnTheDonglesEcho() {
        connected();
        HeartBeatService.heartbeat = 1;
        // isRunning is cleared first, so the assertion below can only pass if the started service
        // sets it itself; starting heartbeat at 1 makes the wait cover at least two increments.
        HeartBeatService.isRunning = false;
        Robolectric.buildService(HeartBeatService.class).create().startCommand(0, 0);
        until(() -> HeartBeatService.heartbeat >= 3);
        HeartBeatService.shouldRun = false;
        assertTrue(HeartBeatService.isRunning);
        // Dongle copies byte 1 of any 0x99 write whose first byte is 0 into byte 8 of the 09
        // status, so a value of at least 2 there shows such a write came through the radio.
        assertTrue(dongle.getValue(0x09)[8] >= 2);
    }

    @Test
    public void updateCarServiceRefreshesUntilCleared() {
        OtcBle otcBle = connected();
        AtomicInteger updates = new AtomicInteger();
        otcBle.setOnUpdatedValues(updates::incrementAndGet);
        // A 10 ms delay lets two refreshes arrive quickly; shouldRun is cleared at the end to stop
        // the loop.
        UpdateCarService.delay = 10;
        Robolectric.buildService(UpdateCarService.class).create().startCommand(0, 0);
        until(() -> updates.get() >= 2);
        UpdateCarService.shouldRun = false;
    }

    @Test
    public void mainServiceConnectsDropsALinkWithoutTheServiceAndTimesOut() {
        OtcBle otcBle = library();
        AtomicInteger connects = new AtomicInteger(), disconnects = new AtomicInteger();
        otcBle.setBleControl(counting(connects, disconnects));
        dongle = Dongle.place(MAC, "MMC0001");
        // Without its service, DongleGatt builds the link with another service UUID, so the main
        // service is expected to connect once and drop it.
        dongle.offersService = false;
        otcBle.setOnDeviceFound(device -> { });
        SimpleMainService.shouldDestroy = false;
        Robolectric.buildService(SimpleMainService.class).create().startCommand(0, 0);
        until(() -> disconnects.get() == 1);
        assertEquals(1, connects.get());

        // Placing again replaces the dongle at MAC with one that offers the service again, because
        // offersService starts true.
        dongle = Dongle.place(MAC, "MMC0001");
        until(() -> otcBle.isConnected() && otcBle.getBleLibrary().isGattServiceAvailable());
        // Moving the clock 31 s past the connection is expected to make the service end the link
        // on its own time-out.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        until(() -> !otcBle.isConnected());
        SimpleMainService.shouldDestroy = true;
        Utils.wait(this, 1500);
    }

    /** Puts a log block's start and end pointers in the table at tag, and the block's bytes. */
    private void logBlock(String tag, int block, int start, int end) {
        // Each block entry is 8 bytes, a 3-byte little-endian start with a zero pad and then the
        // end the same way; for start 0x1000, block 3 gets 00 10 00 00 at address(tag) + 24.
        byte[] pointers = {(byte) start, (byte) (start >> 8), (byte) (start >> 16), 0, (byte) end, (byte) (end >> 8), (byte) (end >> 16), 0};
        System.arraycopy(pointers, 0, dongle.internal, dongle.address(tag) + block * 8, 8);
        for (int i = start; i < end; i++)
            dongle.external[i] = (byte) (i * 7);
    }

    /** Car status with the log indexes, read into the library. */
    private OtcBle carWithLogs(int trackStart, int trackEnd, int statusStart, int statusEnd) throws Exception {
        OtcBle otcBle = connected();
        dongle.setTag("SN", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        byte[] status = new byte[20];
        // Bytes 9 to 12 of the 09 status carry the track and status log start and end indexes that
        // the walks follow.
        status[9] = (byte) trackStart;
        status[10] = (byte) trackEnd;
        status[11] = (byte) statusStart;
        status[12] = (byte) statusEnd;
        dongle.setValue(0x09, status);
        for (int n = 0x09; n <= 0x0B; n++)
            otcBle.readBle(n);
        until(() -> otcBle.readInstantCharacteristic(0x09) != null && otcBle.readInstantCharacteristic(0x0A) != null
                && otcBle.readInstantCharacteristic(0x0B) != null);
        otcBle.updateCarData();
        // DongleGatt delivers its answers through the main looper, so this read runs through
        // offMain.
        offMain(() -> {
            otcBle.readSN();
            return null;
        });
        return otcBle;
    }

    @Test
    public void fileTransferServiceDownloadsTheLogs() throws Exception {
        // Track indexes 3 to 4 name block 3 alone, and status indexes 0 to 0 name no status block.
        OtcBle otcBle = carWithLogs(3, 4, 0, 0);
        logBlock("TRACKLOG_PTR", 3, 0x1000, 0x1400);
        List<String> files = new ArrayList<>();
        AtomicInteger started = new AtomicInteger();
        FileTransfer.onFileTransferStarted = started::incrementAndGet;
        FileTransfer.onFileTransferComplete = (path, block, type) -> files.add(path) || true;
        FileTransfer.shouldRun = true;
        FileTransfer.delay = 50;
        otcBle.startReading();
        FileTransfer service = Robolectric.buildService(FileTransfer.class).create().startCommand(0, 0).get();
        until(() -> {
            // Each poll wakes any thread waiting on the service's monitor, so a wait between its
            // runs doesn't stall the test.
            synchronized (service) {
                service.notifyAll();
            }
            return !files.isEmpty();
        });
        otcBle.stopReading();
        FileTransfer.shouldRun = false;
        assertTrue(files.get(0).startsWith("route"));
        assertArrayEquals(Arrays.copyOfRange(dongle.external, 0x1000, 0x1400), Utils.loadFile(files.get(0), app));
        assertEquals(1, started.get());
    }

    @Test
    public void logWalksWrapAtTheRingEndAndStopAtAnUnreadableBlock() throws Exception {
        // The track walk goes 0x7F, then wraps to 0, and stops at block 1, whose pointers stay
        // zero; the status walk reads block 5 and stops at the empty block 6, which gives the
        // three files asserted below.
        OtcBle otcBle = carWithLogs(0x7F, 1, 5, 7);
        logBlock("TRACKLOG_PTR", 0x7F, 0x1000, 0x1010);
        logBlock("TRACKLOG_PTR", 0, 0x2000, 0x2020);
        logBlock("statlog_PTR", 5, 0, 0x10);
        List<String> done = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        FileTransfer.onFileTransferComplete = (path, block, type) -> {
            done.add(type + " " + block);
            contents.add(Utils.loadFile(path, app));
            return true;
        };
        FileTransfer.Transfer transfer = new FileTransfer.Transfer(app);
        offMain(() -> {
            transfer.statusLogTransfer();
            transfer.trackLogTransfer();
            return null;
        });
        assertEquals("[Statuslog 5, Tracklog 127, Tracklog 0]", done.toString());
        assertEquals(3, transfer.filesToSend);
        byte[] packet = contents.get(0);
        assertEquals(23, packet.length);
        // The first 19 bytes are 03 06 01, then start 0 and end 0x10, each as four little-endian
        // bytes, then the serial set in carWithLogs.
        assertEquals("030601" + "0000000010000000" + "0102030405060708", Utils.byteToString(packet, 19));
        assertArrayEquals(Arrays.copyOfRange(dongle.external, 0x2000, 0x2020), contents.get(2));
        // After both walks, phoneState and phoneControl in the dongle's memory must both read NOP
        // again.
        assertEquals(ControlState.NOP.getValue(), dongle.getTag("phoneState")[0]);
        assertEquals(ControlState.NOP.getValue(), dongle.getTag("phoneControl")[0]);
    }
}
