package com.peldera.apible;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.peldera.apible.blecontrol.enums.ControlState;
import com.peldera.apible.blecontrol.interfaces.BleControl;
import com.peldera.apible.blecontrol.interfaces.OnDeviceFound;
import com.peldera.apible.blecontrol.interfaces.OnFileTransferUpdate;
import com.peldera.apible.blecontrol.interfaces.OnUpdatedValues;
import com.peldera.apible.blecontrol.service.FileTransfer;
import com.peldera.apible.blecontrol.service.SimpleMainService;
import com.peldera.apible.blecontrol.utils.BleLibrary;
import com.peldera.apible.blecontrol.utils.BleUuid;
import com.peldera.apible.blecontrol.utils.ScannedDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class OtcBle {
    public static final String deviceName = "MMC";
    public static boolean usesCrypt = false;
    /**
     * Maximum VarEx frame size
     */
    static final int VAREX_FRAME_SIZE = 16;
    /**
     * Allows access the global semaphore
     */
    public static Semaphore s_lock = new Semaphore(1, true);
    public static Semaphore s_primaryLock = new Semaphore(1, true);
    public static Semaphore s_secondaryLock = new Semaphore(1, true);
    /**
     * This flag asserts if the phone has the permissions to write into MMC
     */
    public boolean semaphore = true;
    /**
     * This object receives the file transfer progress updates
     */
    public OnFileTransferUpdate onFileTransferUpdate;
    public Map<String, byte[]> characteristics = new HashMap<>();
    /**
     * The instance
     */
    private static OtcBle instance;
    /**
     * The main OtcBle instance receives some events
     */
    private OnUpdatedValues onUpdatedValues = null;
    private ControlState controlState;
    private Map<String, ScannedDevice> scannedDevices;
    /**
     * The application context
     */
    private Context context;
    /**
     * Variables used for comparing the read/writed bytes.
     */
    private int primaryLastFrame = 0, secondaryLastFrame = 0;
    /**
     * Attributes of ble_spec.csv file
     */
    private ArrayList<String[]> specRows;
    private Map<String, Integer> specIndex;
    private BleLibrary bleLibrary;
    /**
     * This object gives some tools for parsing BLE data
     */
    public BleParser parser;
    /**
     * Count the number of errors for each BLE communication with the dongle.
     */
    private int errorCount = 0;
    /**
     * The BLE address formatted as "00:11:22:33:44:55"
     */
    protected String deviceMac = "";
    /**
     * The number of frame that is being sended into the dongle
     * Stored sequentially, with overflow at 255
     */
    public byte numFrame = 0;
    public String devicePin = "";
    /**
     * The Vehicle Identification Number
     */
    public String vin = "";
    public String serialNumber = "";
    /**
     * The counter that stores some car status info
     */
    public CarStatus carStatus;
    /**
     * The counter that stores some GPS status info
     */
    public GpsStatus gpsStatus;
    /**
     * The timeout of the BLE communications in milliseconds. Set to 30 seconds
     */
    private int timeout = 30000;
    /**
     * The connection status
     */
    public boolean status;
    public boolean busy = false;
    private BleControl bleControl;

    private OtcBle() {
        carStatus = new CarStatus();
        gpsStatus = new GpsStatus();
        scannedDevices = new HashMap<>();
        Log.wtf("OtcBle", "I'm " + DeviceUtils.getDeviceName());
    }

    @NonNull
    public static OtcBle getInstance() {
        if (instance == null)
            instance = new OtcBle();
        return instance;
    }

    @Keep
    public void setOnUpdatedValues(OnUpdatedValues onUpdatedValues) {
        this.onUpdatedValues = onUpdatedValues;
    }

    @Keep
    public Map<String, ScannedDevice> getScanMap() {
        return scannedDevices;
    }

    public void stopReading() {
        FileTransfer.hasToRead = false;
    }

    public void startReading() {
        FileTransfer.hasToRead = true;
    }

    private boolean isValidMac(String mac) {
        // Accepts exactly six colon-separated hex pairs, in either case. Other separators or
        // lengths are rejected.
        return Pattern.matches("^[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}$", mac);
    }

    private void buildSpecIndex() {
        specIndex = new HashMap<>();
        // Column 3 holds the tag name. If a tag appears twice, the later row wins.
        for (int i = 0; i < specRows.size(); i++)
            specIndex.put(specRows.get(i)[3], i);
    }

    /**
     * @param frame  The command to append header and footer
     * @param header If it is a empty frame, pass 0 for adding a number 1
     * @return The byte array with the frame with header and footer
     */
    private byte[] buildFrame(byte[] frame, byte header) {
        // Fixed 20-byte layout: [0] frame number, with 0 sent as 1; [1] zero; [2] payload length;
        // [3..18] payload; [19] low byte of the payload checksum. The payload must be at most 16
        // bytes. A 17th byte would be overwritten by the checksum, and anything longer makes
        // arraycopy throw.
        byte[] command = new byte[20];

        /* Header */
        if (header != 0)
            command[0] = header;
        else
            command[0] = 1;

        command[1] = 0;
        command[2] = (byte) frame.length;
        System.arraycopy(frame, 0, command, 3, frame.length);
        int checkSum = Utils.computeChecksum(frame);
        command[19] = (byte) (checkSum & 0xFF);

        return command;
    }

    private void updateVin(byte[] bytes) {
        /* If the BLE response is null */
        if (bytes == null) {
            /* Increment the counter */
            errorCount++;
            /* And if the error counter is greater than 5 */
            if (errorCount >= 5) {
                /* Disconnect and reset the counter */
                disconnect();
                errorCount = 0;
            }
            return;
        }

        errorCount = 0; /* Everything is ok! Reset the counter */
        StringBuilder builder = new StringBuilder();
        // Exactly 17 bytes are read. A shorter response throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 17; i++)
            builder.append((char) bytes[i]);
        /* Save the information! */
        if (Pattern.matches("^[A-Z0-9]+$", builder.toString()))
            vin = builder.toString();
    }

    public static void free() {
        // tryAcquire followed by release leaves at least one permit on each semaphore. If a thread
        // was holding one, a waiter can now proceed, and the holder's own later release raises the
        // count above one.
        s_primaryLock.tryAcquire();
        s_primaryLock.release();
        s_secondaryLock.tryAcquire();
        s_secondaryLock.release();
        s_lock.tryAcquire();
        s_lock.release();
    }

    /**
     * Called between polls; currently it does not wait
     */
    private void pause() {
    }

    /**
     * This method waits the frame reception confirmation
     *
     * @return true if the confirmation is ok. Otherwise, false.
     */
    private boolean confirmFrame(boolean primary) {
        // numFrame must already hold the number of the frame just sent. The dongle echoes that
        // number in byte 0 of the acknowledgement characteristic. The wait busy-polls until a
        // match, the timeout, or a disconnect.
        byte checkFrame = numFrame;
        byte[] bytes;
        long start = System.currentTimeMillis();

        while (true) {
            /* Reading the response */
            if ((bytes = readCharacteristic(primary ? 0x04 : 0x03)) != null) {
                /* Does 'numFrame' is equal to the received frame? */
                if (bytes[0] == checkFrame)
                    /* Yup */
                    return true;
            }

            /* Does the time exceed the limit? */
            if (System.currentTimeMillis() - start < this.timeout && isConnected()) {
                /* No, so let's wait */
                pause();
            } else
                /* Yes, return false */
                break;
        }

        // Logs how many milliseconds were spent before giving up.
        Utils.errorLog("Confirm", String.format(Locale.getDefault(), "%d", System.currentTimeMillis() - start));
        return false;
    }

    /**
     * Wait and read the VarEx response
     *
     * @param primary specifies the characteristic
     * @return 1 if everything was ok, -1 if the dongle reported an error, 0 if there was no response.
     */
    private int processResponse(boolean primary) {
        if (!isConnected())
            return 0;

        byte varExCommand[] = null;
        boolean answered = false;
        long start = System.currentTimeMillis();

        while (isConnected()) {
            if (System.currentTimeMillis() - start < this.timeout) {
                pause();
            } else
                break;
            /* Get the response */
            if ((varExCommand = readCharacteristic(primary ? 0x06 : 0x05)) != null) {
                // Frames are compared as unsigned values. The primary channel checks against
                // secondaryLastFrame and the other channel against primaryLastFrame. A number at
                // or below the last one seen is stale and skipped, except frame 1 right after 255,
                // which is the wrap-around. A frame number of 0 keeps the loop waiting.
                if (primary && (varExCommand[0] & 0xFF) <= secondaryLastFrame && !(secondaryLastFrame == 255 && varExCommand[0] == 1))
                    continue;
                else if (!primary && (varExCommand[0] & 0xFF) <= primaryLastFrame && !(primaryLastFrame == 255 && varExCommand[0] == 1))
                    continue;

                if (varExCommand[0] != 0) {
                    answered = true;
                    break;
                }
            }
        }
        // Only a new frame is an answer: a stale or zero-numbered one left at the timeout is not.
        if (!answered)
            return 0;

        /* Extract the command from the frame */
        byte command[] = Utils.extractVarExCommand(varExCommand);

        /* If there's any error! */
        if (command[0] == -1) {
            Utils.errorLog("Dongle", Utils.getVarExError(command[2]));
            /* Let's return a not-ok response */
            byte notOk[] = new byte[varExCommand.length];
            System.arraycopy(varExCommand, 0, notOk, 0, varExCommand.length);
            notOk[2] = 0;
            notOk[1] = 0;
            Utils.errorLog("Dongle", "Confirm: " + Utils.byteToString(notOk));
            bleLibrary.writeCharacteristic(primary ? "0810676e-6972-6565-6e69-676e4543544f" : "0710676e-6972-6565-6e69-676e4543544f", notOk);

            /* Sign the response as the last received */
            varExCommand[2] = 0;
            varExCommand[1] = 0;
            bleLibrary.writeCharacteristic(primary ? "0810676e-6972-6565-6e69-676e4543544f" : "0710676e-6972-6565-6e69-676e4543544f", varExCommand);

            if (primary)
                secondaryLastFrame = varExCommand[0] & 0xFF;
            else primaryLastFrame = varExCommand[0] & 0xFF;
            return -1;
        }

        /* Sign the response as the last received */
        varExCommand[2] = 0;
        varExCommand[1] = 0;
        bleLibrary.writeCharacteristic(primary ? "0810676e-6972-6565-6e69-676e4543544f" : "0710676e-6972-6565-6e69-676e4543544f", varExCommand);

        if (primary)
            secondaryLastFrame = varExCommand[0] & 0xFF;
        else primaryLastFrame = varExCommand[0] & 0xFF;


        return 1;
    }

    /**
     * Debug message hook; currently it does nothing
     */
    private void logDebug(String message) {
    }

    public String getDeviceMac() {
        return this.deviceMac;
    }

    @Keep
    public void setDeviceMac(String deviceMac) {
        // Invalid or unchanged addresses are ignored.
        if (isValidMac(deviceMac) && !deviceMac.equals(this.deviceMac))
            this.deviceMac = deviceMac;
    }

    @Keep
    public void clearDeviceMac() {
        deviceMac = "";
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void createBleLibrary() {
        if (context == null) try {
            throw new Exception("Did you forget to register the Application Context into OtcBle?");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set-up runs only once. Later calls keep the existing library, spec and parser. A null
        // context is logged but does not stop set-up.
        if (bleLibrary != null)
            return;
        /* Creating the BLE library */
        bleLibrary = new BleLibrary(context);

        /* Loading spec file */
        specRows = (ArrayList<String[]>) Stream.of(Utils.readCSV("ble_spec.csv", context, ","))
                .filter(s -> !s[3].equals("0") && !s[3].equals("TAG"))
                .collect(Collectors.toList());
        buildSpecIndex();

        /* Loading the UUIDs are in this file, one per line */
        ArrayList<String[]> uuids = Utils.readCSV("uuids.csv", context, ";");
        parser = new BleParser(Utils.readAssetFile("bleCharacteristics.csv", context));

        ArrayList<String> result = new ArrayList<>();
        for (String[] row : uuids)
            result.add(row[0]);

        BleUuid.addUUID(result);
        // Every known characteristic gets an empty slot up front, so readCharacteristic always
        // finds a key and waits for a value.
        for (String uuid : BleUuid.getUUIDs())
            characteristics.put(uuid, null);
    }

    /**
     * This method disconnects from the MMC, and then reconnects
     */
    public void reconnect() {
        // Reconnection runs on its own thread after a 3-second wait, so the caller is not blocked.
        disconnect();
        new Thread(() -> {
            Utils.wait(OtcBle.getInstance(), 3000);
            getInstance().connect();
        }).start();
    }

    /**
     * Writes a byte value in the Tag
     *
     * @param tag   The tag
     * @param value The value
     * @return true if is succesful writed. Otherwise, false.
     */
    public boolean writeTag(String tag, byte value, boolean primary) {
        return writeLongTag(tag, new byte[]{value}, primary);
    }

    /**
     * Writes a 2 bytes value in the Tag
     *
     * @param tag   The tag
     * @param value The value
     * @return true if is succesful writed. Otherwise, false.
     */
    @Keep
    public boolean writeTag(String tag, short value, boolean primary) {
        // The short is encoded by Utils.intToWord before writing.
        return writeLongTag(tag, Utils.intToWord(value), primary);
    }

    /**
     * Change the OnDeviceFound callback
     *
     * @param devFound The new callback to set
     */
    public void setOnDeviceFound(OnDeviceFound devFound) {
        SimpleMainService.devFound = devFound;
    }

    /**
     * This method writes a 4 bytes value in the tag
     *
     * @param value The value to write
     * @return true if is succesful writed. Otherwise, false.
     */
    @Keep
    public boolean writeTag(String tag, final int value, boolean primary) {
        // The int is encoded by Utils.intToDword before writing.
        return writeLongTag(tag, Utils.intToDword(value), primary);
    }


    @Deprecated
    public byte[] writeTag(String tag, byte[] payload, boolean primary) {
        // Success is reported as a single byte: 1 on success, 0 on failure.
        return new byte[]{(byte) (writeLongTag(tag, payload, primary) ? 1 : 0)};
    }

    public BleLibrary getBleLibrary() {
        return bleLibrary;
    }

    /**
     * This method sends a VarEx command
     *
     * @param cmd  The command: READ.
     * @param addr A triple byte with the address
     * @param len  A triple byte with the length of data
     */
    public void read(int cmd, int addr, int len, boolean primary) {
        /* Initialize the command */
        byte[] command = new byte[8];

        /* Building the command */
        command[0] = (byte) cmd;
        // 8-byte command: cmd, 3-byte address, 3-byte length, then a checksum byte.
        System.arraycopy(Utils.intToTripleByte(addr), 0, command, 1, 3);
        System.arraycopy(Utils.intToTripleByte(len), 0, command, 4, 3);
        int checkSum = Utils.computeChecksum(command);
        command[7] = (byte) (checkSum & 0xFF);

        // The frame number is advanced before the frame is sent, skipping 0 as writeLong does, so a
        // following confirmFrame waits for this number.
        if (++numFrame == 0)
            numFrame++;
        command = buildFrame(command, numFrame);


        Utils.errorLog("Dongle", "Command: " + Utils.byteToString(command));
        /* Send the command */
        bleLibrary.writeCharacteristic(primary ? "0210676e-6972-6565-6e69-676e4543544f" : "0110676e-6972-6565-6e69-676e4543544f", command);
    }

    public void readBle(int uuid) {
        if (bleLibrary != null)
            bleLibrary.readCharacteristic(uuid);
    }

    public byte[] readCharacteristic(int uuid) {
        /* Let's try to read a characteristic */
        // s_lock serializes all characteristic reads and writes across threads. It is fair, so
        // waiters are served in arrival order.
        s_lock.acquireUninterruptibly();
        try {
            /* Let's tell the bleLibrary to read it */
            bleLibrary.readCharacteristic(uuid);
            /* Decide if we need to wait */
            long startTime = System.currentTimeMillis();
            // The wait lasts until a value appears in this characteristic's slot, the timeout
            // passes, or the link drops. The loop polls without sleeping.
            while (OtcBle.getInstance().isConnected() && characteristics.get(BleUuid.getUUID(uuid)) == null) {
                if (System.currentTimeMillis() - startTime >= timeout)
                    break;

                /* The return flag */
                if (!OtcBle.getInstance().isConnected())
                    return null;
            }
            byte[] result = characteristics.get(BleUuid.getUUID(uuid));

            /* Let's return the result */
            if (result != null)
                characteristics.put(BleUuid.getUUID(uuid), null);

            /* Release the lock */
            s_lock.release();
            return result;
        } catch (Exception e) {
            Utils.errorLog("Dongle", "Failed to read characteristic", e);
            s_lock.release();
            return null;
        }
    }

    /**
     * Returns the last cached value immediately, without waiting and without emptying the slot. It
     * is null if nothing has arrived since the last readCharacteristic.
     */
    public byte[] readInstantCharacteristic(int uuid) {
        return this.characteristics.get(BleUuid.getUUID(uuid));
    }

    public void writeCharacteristic(String uuid, byte[] bytes) {
        /* Let's try to write a characteristic */
        s_lock.acquireUninterruptibly();
        try {
            /* Let's tell the bleLibrary to write it */
            bleLibrary.writeCharacteristic(uuid, bytes);
            /* Release the lock */
            s_lock.release();
        } catch (Exception e) {
            Utils.errorLog("Dongle", "Failed to read characteristic", e);
            s_lock.release();
        }
    }

    public void writeCharacteristic(int uuid, byte[] bytes) {
        /* Let's try to write a characteristic */
        s_lock.acquireUninterruptibly();
        try {
            /* Let's tell the bleLibrary to write it */
            bleLibrary.writeCharacteristic(uuid, bytes);
            /* Release the lock */
            s_lock.release();
        } catch (Exception e) {
            Utils.errorLog("Dongle", "Failed to read characteristic", e);
            s_lock.release();
        }
    }

    /**
     * Get the address of the tag
     *
     * @param tag The tag
     * @return the address
     */
    public int getAddress(String tag) {
        // Column 1 is parsed as hexadecimal. A tag that is not in the spec makes the unboxing of
        // the index throw NullPointerException.
        return Integer.parseInt(specRows.get(specIndex.get(tag))[1], 16);
    }

    /**
     * Get the length of the tag.
     *
     * @param tag The tag
     * @return The length
     */
    public int getLength(String tag) {
        // Column 2 is parsed as decimal. An unknown tag throws, as in getAddress.
        return Integer.parseInt(specRows.get(specIndex.get(tag))[2]);
    }

    /**
     * Disconnects from the dongle
     */
    public void disconnect() {
        try {
            status = false;
            if (bleLibrary != null && bleLibrary.isConnected()) {
                if (bleLibrary.isScanning())
                    bleLibrary.stopScan();
                bleLibrary.disconnect();
                // Frame history is only reset when a connection was actually open.
                primaryLastFrame = 0;
                secondaryLastFrame = 0;
            }
        } catch (Exception e) {
            Utils.errorLog("OtcBle", "Cannot disconnect", e);
        }
    }

    public void connectDevice(ScannedDevice device) {
        stopScan();
        bleLibrary.connect(device);
    }

    /**
     * Initiates the connection with the dongle
     */
    public boolean connect() {
        if (!bleLibrary.checkBluetoothAdapter())
            return false;
        // Connecting is refused while a connection is flagged and a scan is still running.
        if (status && getInstance().getBleLibrary().isScanning())
            return false;
        if (!isValidMac(deviceMac))
            return false;

        bleLibrary.setStatus(BluetoothGatt.GATT_SUCCESS);
        // The frame counter restarts with every new connection.
        numFrame = 0;

        /* Starts the BLE connection */
        status = true;
        try {
            return bleLibrary.connect(deviceMac.toUpperCase(Locale.US));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean connectByScan() {
        if (!bleLibrary.checkBluetoothAdapter())
            return false;
        if (status && getInstance().getBleLibrary().isScanning())
            return false;
        if (!isValidMac(deviceMac))
            return false;

        bleLibrary.setStatus(BluetoothGatt.GATT_SUCCESS);
        numFrame = 0;

        /* Starts the BLE connection once the device is found by the scan */
        status = true;
        try {
            startScan();
            setOnDeviceFound((device) -> {
                // The match ignores letter case, as the scanner reports addresses in upper case.
                // After the first match the callback becomes a no-op, so later scan results do
                // not trigger a second connect.
                if (device.getDevice().getAddress().equalsIgnoreCase(deviceMac)) {
                    stopScan();
                    bleLibrary.connect(device);
                    setOnDeviceFound((ignored) -> {});
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return True if is the connection is being initialized.
     */
    @Keep
    public boolean isConnecting() {
        return bleLibrary.getStatus() == BluetoothGatt.STATE_CONNECTING;
    }

    /**
     * Starts the BLE scan over the devices
     */
    public void startScan() {
        // The default collector is only installed when no other callback is set. It keeps the
        // first result seen for each address.
        if (SimpleMainService.devFound == null)
            OtcBle.getInstance().setOnDeviceFound((device) -> {
                if (!OtcBle.getInstance().scannedDevices.containsKey(device.getDevice().getAddress())) {

                    OtcBle.getInstance().scannedDevices.put(device.getDevice().getAddress(), device);
                }
            });
        bleLibrary.startScan();
    }

    /**
     * Stops the BLE scan
     */
    public void stopScan() {
        if (bleLibrary != null) {
            bleLibrary.stopScan();
        /* Stop the scan event */
            SimpleMainService.devFound = null;
        }
    }

    /**
     * Read a TAG
     *
     * @param tag The tag
     * @return If everything was ok, return a byte array. Otherwise, null.
     */
    @Nullable
    public byte[] readLongTag(String tag, boolean primary) {
        int varExSize = getLength(tag);
        return readLong(1, getAddress(tag), varExSize, primary);
    }

    /**
     * Reads a tag from the device.
     *
     * @param cmd  The command: READ.
     * @param addr Starting address
     * @param len  Read length.
     * @return The response with the read data on success. Otherwise, null is returned.
     */
    @Nullable
    public byte[] readLong(int cmd, int addr, int len, boolean primary) {
        /* Acquiring a lock */
        // Same lock pairing as writeLong: primary takes s_secondaryLock. The finally block
        // releases it on every exit from the following try.
        if (primary) {
            s_secondaryLock.acquireUninterruptibly();
        } else {
            s_primaryLock.acquireUninterruptibly();
        }
        try {
            /* Send the READ command */
            read(cmd, addr, len, primary);

            /* Check if the command is received correctly */
            if (!confirmFrame(primary)) {
                /* The command wasn't received by the dongle :( */
                Utils.errorLog("Dongle", "The dongle doesn't receive the command.");
                return null;
            }

            /* Let's start with the response */
            int counter = 0;
            /* Number of bytes received so far */
            int received = 0;
            ArrayList<Byte> responseList = new ArrayList<>();
            byte[] bytes;
            byte response[];
            int frameNumber = primary ? secondaryLastFrame : primaryLastFrame;

            while (OtcBle.getInstance().isConnected()) {
                bytes = readCharacteristic(primary ? 0x06 : 0x05);
                // A read that got no value, or a frame whose number equals the last one handled or
                // is 0, carries no new data and is skipped. After 200 such reads in a row the read
                // gives up and returns null. Any new frame number resets the count.
                if (bytes == null || (bytes[0] & 0xFF) == (frameNumber & 0xFF) || bytes[0] == 0) {
                    if (++counter < 200)
                        continue;
                    Utils.errorLog("OtcBle", "Cannot complete the reading...");
                    /* The lock is released in the finally block */
                    return null;
                } else {
                    counter = 0;
                }

                /* Extracting the command */
                response = Utils.extractVarExCommand(bytes);

                for (byte b : response)
                    responseList.add(b);

                int receivedFrames;
                // An error flag (-1) is only recognised in the first frame of a response, before
                // any bytes have been counted.
                if (response[0] == -1 && received == 0) {
                    /* Let's notify the error */
                    byte varExErrorCode = response[2];
                    Utils.errorLog("OtcBle", "VarEx error: " + varExErrorCode);
                    /* Let's return a not-ok response */
                    byte notOk[] = new byte[bytes.length];
                    System.arraycopy(bytes, 0, notOk, 0, bytes.length);
                    notOk[2] = 0;
                    notOk[1] = 0;
                    Utils.errorLog("Dongle", "Confirm: " + Utils.byteToString(notOk));

                    bleLibrary.writeCharacteristic(primary ? "0810676e-6972-6565-6e69-676e4543544f" : "0710676e-6972-6565-6e69-676e4543544f", notOk);
                    receivedFrames = received;
                } else {
                    /* Let's send a positive response */
                    byte positive[] = new byte[bytes.length];
                    System.arraycopy(bytes, 0, positive, 0, bytes.length);
                    // Expected byte count is the payload plus one leading byte and one trailing
                    // checksum byte, stored at responseList[0] and responseList[len + 1]. Example:
                    // len 4 gives 6, so frames carrying 4 and then 2 bytes complete the read.
                    // bytes[2] is the count carried by the current frame.
                    int totalFrames = len + 2;
                    int receivedByte = bytes[2];
                    receivedFrames = received + receivedByte;

                    Utils.errorLog("FileTransfer", receivedFrames + " of " + totalFrames);
                    if (onFileTransferUpdate != null) {
                        onFileTransferUpdate.onUpdateValue(receivedFrames, totalFrames);
                    }
                    // The acknowledgement is a copy of the received frame with bytes 1 and 2 set
                    // to 0, written back on the channel's reply characteristic.
                    positive[2] = 0;
                    positive[1] = 0;
                    bleLibrary.writeCharacteristic(primary ? "0810676e-6972-6565-6e69-676e4543544f" : "0710676e-6972-6565-6e69-676e4543544f", positive);
                    /* If the total received frames are less than the expected length, just continue */
                    frameNumber = bytes[0] & 0xFF;

                    if (receivedFrames < totalFrames) {
                        pause();
                        received = receivedFrames;
                        continue;
                    }
                }

                if (primary)
                    secondaryLastFrame = frameNumber;
                else primaryLastFrame = frameNumber;

                if (receivedFrames > len + 2) {
                    Utils.errorLog("FileTransfer", "Wrong");
                    return null;
                }

                byte[] result = new byte[len];
                /* There is no need to allocate this data into a new byte array? */
                for (int t = 1; t < len + 1; t++)
                    result[t - 1] = responseList.get(t);

                /* checksum given by MM */
                byte toCheckSum = (byte) (responseList.get(len + 1) - responseList.get(0));

                /* checksum computed from given data */
                int checkSum = Utils.computeChecksum(result);

                /* ANDing both checksums with 0xFF */
                int compare1 = checkSum & 0xFF;
                int compare2 = toCheckSum & 0xFF;

                if (compare1 == compare2) {
                    return result;
                } else { /* The received data seems to be wrong */
                    Utils.errorLog("FileTransfer", "Error with Checksum. Given checksum: " + compare1 + " VarEx checksum: " + compare2);
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (primary)
                s_secondaryLock.release();
            else s_primaryLock.release();
        }
    }

    @Keep
    public boolean subscribeToCharacteristic(String uuid, boolean status) {
        BluetoothGatt gatt = bleLibrary.getConnGatt();
        // Needs an open GATT connection. Returns false if the service or the characteristic is not
        // present.
        if (gatt == null)
            return false;

        BluetoothGattService service = gatt.getService(UUID.fromString("0010676e-6972-6565-6e69-676e4543544f"));

        if (service == null)
            return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
        return characteristic != null && gatt.setCharacteristicNotification(characteristic, status);
    }

    /**
     * Read the VIN from MMC.
     */
    @Keep
    public void readVin() {
        updateVin(readCharacteristic(0x0B));
    }

    /**
     * Refreshes all car data
     */
    public void updateCarData() {
        // The reads below use cached values only, so this never waits on the link.
        if (!isConnected())
            return;

        Utils.errorLog("OtcBle", "Reading Car Data...");
        /* Let's prepare vars: carStatus, GPS status and VIN */
        byte[] carStatusBytes, gpsStatusBytes, vinBytes;

        /* Reading the response */
        carStatusBytes = readInstantCharacteristic(0x09);
        gpsStatusBytes = readInstantCharacteristic(0x0A);
        vinBytes = readInstantCharacteristic(0x0B);
        /* Updating the Car/GPS status info */
        carStatus.update(carStatusBytes, gpsStatusBytes, vinBytes);
        gpsStatus.update(gpsStatusBytes);
        Utils.errorLog("OtcBle", "Ok!");

        if (this.onUpdatedValues != null)
            this.onUpdatedValues.update();
    }

    /**
     * Reads the serial number from MMC.
     */
    @Keep
    public void readSN() {
        if (!isConnected())
            return;

        byte serialNumber[];
        // Responses shorter than 8 bytes leave the stored serial unchanged.
        if ((serialNumber = readLongTag("SN", false)) != null && serialNumber.length >= 8) {
            this.serialNumber = Utils.byteToString(serialNumber);
        }
    }

    public boolean isConnected() {
        return bleLibrary != null && bleLibrary.isConnected();
    }

    /**
     * @param tag The tag to read
     * @return The string format of the tag. Generally it's used for read the AUTENTICATE tag
     */
    public String getStringValue(String tag) {
        // Always reads on the primary channel.
        return Utils.byteToString(readLongTag(tag, true));
    }

    /**
     * Get the autenticate values from the MMC
     *
     * @return a String[] with the values. The call to this method could leave the thread "blocked" for a moment.
     */
    @Deprecated
    public String[] getAuthenticateValues() {
        try {

            /* Request the permission for... something */
            if (!OtcBle.getInstance().checkPermission(ControlState.AUTHENTICATION))
                return new String[]{"", ""};

            byte[] cypher1 = readLongTag("autenticate01", true);
            byte[] cypher2 = readLongTag("autenticate02", true);

            return new String[]{Utils.byteToString(cypher1), Utils.byteToString(cypher2)};
        } catch (Exception e) {
            Utils.errorLog("OtcBle", "Exception at getAuthenticateValues", e);
            return new String[]{"", ""};
        }
    }

    /**
     * @param tag     The tag
     * @param payload The payload
     * @return true if is succesful writed. Otherwise, false.
     */
    public boolean writeLongTag(String tag, byte[] payload, boolean primary) {
        return writeLong(3, getAddress(tag), payload, primary);
    }

    /**
     * Writes a long tag without waiting for confirmations.
     *
     * @param cmd  The command: WRITE.
     * @param addr Starting address
     * @param data The data to write
     */
    @Deprecated
    @Keep
    public void writeLongNoResponse(int cmd, int addr, byte[] data, boolean primary) {
        /* Create the byte list for storing the command data */
        byte[] command = new byte[8 + data.length];

        /* Let's prepare the command */
        command[0] = (byte) cmd;
        System.arraycopy(Utils.intToTripleByte(addr), 0, command, 1, 3);
        System.arraycopy(Utils.intToTripleByte(data.length), 0, command, 4, 3);
        System.arraycopy(data, 0, command, 7, data.length);
        int checkSum = Utils.computeChecksum(command);
        command[command.length - 1] = (byte) (checkSum & 0xFF);


        if (primary)
            s_secondaryLock.acquireUninterruptibly();
        else s_primaryLock.acquireUninterruptibly();


        // Same lock pairing as writeLong. The release at the end is the only exit path.
        int length = command.length;
        int currentLength;
        int MTU = VAREX_FRAME_SIZE;
        int offset = 0;

        final String characteristicId = primary ? "0210676e-6972-6565-6e69-676e4543544f" : "0110676e-6972-6565-6e69-676e4543544f";

        /* Send the command in chunks */
        while (offset < length) {
            // Same 16-byte chunking as writeLong, but no chunk is confirmed. Progress is reported
            // as bytes sent out of the total command length.
            currentLength = (offset + MTU) > length ? length - offset : MTU;

            byte[] buffer = new byte[currentLength];
            System.arraycopy(command, offset, buffer, 0, currentLength);

            /* Increment the frames counter */
            numFrame++;

            /* If the current devFrame is 0, let's add 1 more. Otherwise, let's encapsulate with the checksum */
            if (numFrame == 0) numFrame++;

            byte[] arg = buildFrame(buffer, numFrame);

            bleLibrary.writeCharacteristic(characteristicId, arg);
            offset += currentLength;
            if (onFileTransferUpdate != null) {
                onFileTransferUpdate.onUpdateValue(offset, length);
            }
        }

        if (primary)
            s_secondaryLock.release();
        else s_primaryLock.release();
    }

    /**
     * Writes a long tag.
     *
     * @param cmd  The command: WRITE.
     * @param addr Starting address
     * @param data The data to write
     * @return Boolean value of the operation.
     */
    public boolean writeLong(int cmd, int addr, byte[] data, boolean primary) {
        /* Create the byte list for storing the command data */
        byte[] command = new byte[8 + data.length];

        /* Let's prepare the command */
        command[0] = (byte) cmd;
        System.arraycopy(Utils.intToTripleByte(addr), 0, command, 1, 3);
        System.arraycopy(Utils.intToTripleByte(data.length), 0, command, 4, 3);
        System.arraycopy(data, 0, command, 7, data.length);
        int checkSum = Utils.computeChecksum(command);
        command[command.length - 1] = (byte) (checkSum & 0xFF);


        // The primary channel is serialized by s_secondaryLock and the other by s_primaryLock.
        // Every return below must release the same one.
        if (primary)
            s_secondaryLock.acquireUninterruptibly();
        else s_primaryLock.acquireUninterruptibly();


        int length = command.length;
        int currentLength;
        int MTU = VAREX_FRAME_SIZE;
        int offset = 0;

        final String characteristicId = primary ? "0210676e-6972-6565-6e69-676e4543544f" : "0110676e-6972-6565-6e69-676e4543544f";

        /* Send the command in chunks, confirming the reception of each one */
        while (offset < length) {
            currentLength = (offset + MTU) > length ? length - offset : MTU;

            byte[] buffer = new byte[currentLength];
            System.arraycopy(command, offset, buffer, 0, currentLength);

            /* Increment the frames counter */
            numFrame++;

            /* If the current devFrame is 0, let's add 1 more. Otherwise, let's encapsulate with the checksum */
            if (numFrame == 0)
                numFrame++;

            byte[] arg = buildFrame(buffer, numFrame);

            if (!isConnected()) {
                if (primary)
                    s_secondaryLock.release();
                else s_primaryLock.release();
                return false;
            }
            bleLibrary.writeCharacteristic(characteristicId, arg);
            offset += currentLength;
            // Each chunk must be acknowledged with its own frame number before the next is sent.
            // On failure, one response is awaited for up to the timeout and processed, so that
            // the channel's last-frame counter stays in step.
            if (!confirmFrame(primary)) {
                Utils.errorLog("Dongle", "Error confirming");
                processResponse(primary);
                if (primary)
                    s_secondaryLock.release();
                else s_primaryLock.release();

                return false;
            }
            if (onFileTransferUpdate != null) {
                onFileTransferUpdate.onUpdateValue(offset, length);
            }
            pause();
        }
        // The result of the final response is not checked. Once every chunk has been confirmed the
        // write reports true.
        processResponse(primary);

        if (primary)
            s_secondaryLock.release();
        else s_primaryLock.release();

        return true;
    }

    public void resetChannels() {
        primaryLastFrame = 0;
        secondaryLastFrame = 0;
    }

    /**
     * Register as a SmartLock
     */
    @Keep
    public boolean register() {
        byte[] registerCommand = new byte[2];
        registerCommand[0] = 1;
        registerCommand[1] = (byte) 0xFF;

        // Registration and unregistration both go through the non-primary channel.
        return writeLongTag("REGPROC_W", registerCommand, false);
    }

    /**
     * Unregister as a SmartLock
     */
    @Keep
    public void unregister() {
        byte[] registerCommand = new byte[2];
        registerCommand[0] = (byte) 0xCD;
        registerCommand[1] = (byte) 0xFF;

        writeLongTag("REGPROC_W", registerCommand, false);
    }

    /**
     * Ask for writing permission
     *
     * @param type The type of permission
     */
    public void requestPermission(ControlState type) {
        controlState = type;
        // The requested state is remembered so checkPermission can compare it with the dongle's
        // reply.
        writeTag("phoneControl", type.getValue(), false);
    }

    /**
     * Check if the writing permission has previously granted
     *
     * @return true if it is granted. Otherwise, false.
     */
    public boolean checkPermission(ControlState type) {
        // When semaphore is false, permission checks always succeed without talking to the dongle.
        if (!semaphore)
            return true;
        requestPermission(type);

        byte bytes[] = readLongTag("phoneState", false);

        if (bytes == null) {
            Utils.errorLog("OtcBle", "Cannot check permissions");
            return false;
        }
        int response = bytes[0];
        // The top bit is ignored. Example: 0x85 is compared as 5.
        response &= 0x7F;
        logDebug("Llegit " + response);
        return controlState == ControlState.valueOf(response);
    }

    /**
     * Clears the resources
     */
    public void clear() {
        carStatus.clear();
        gpsStatus.clear();
    }

    /**
     * Send the certificate to the MMC
     *
     * @param cert The serialized certificate
     */
    public void sendCertificate(byte[] cert) {
        writeLongTag("SMCERT", cert, false);
    }

    public boolean hasReadSN() {
        if (this.serialNumber == null)
            return false;
        // A valid serial is exactly 16 characters, and its first 8 bytes, taken as unsigned
        // values, must not sum to zero.
        if (this.serialNumber.length() != 16)
            return false;

        int checkSum = 0;
        for (int i = 0; i < 8; i++)
            checkSum += this.serialNumber.getBytes()[i] & 0xFF;

        return this.serialNumber.length() == 16 && checkSum > 0;
    }

    /**
     * Sets the Serial Number
     *
     * @param serialNumber The serial number
     */
    public void setSN(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public BleControl getBleControl() {
        return this.bleControl;
    }

    public void setBleControl(final BleControl bleControl) {
        this.bleControl = bleControl;
    }
}
