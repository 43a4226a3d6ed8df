/*
 * Keeps one Bluetooth LE link to a device: it scans for named advertisers, connects over GATT,
 * finds the main service and serializes reads and writes of its characteristics. Scan results,
 * connection changes and service discovery arrive on binder threads and move to the UI thread
 * through runOnUiThread before they touch the connection fields or the two static queues. The head
 * of each queue is the operation in flight. The GATT callbacks remove that head and call
 * runNextOperation, and pending writes always go before pending reads. Values that are read are
 * decrypted as needed and stored in the OtcBle characteristics map while characteristicLock is
 * held. A caller first checks the adapter, then connects, and reads or writes only after
 * onServicesDiscovered has set connected.
 */
package com.peldera.apible.blecontrol.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.peldera.apible.Crypt;
import com.peldera.apible.OtcBle;
import com.peldera.apible.Utils;
import com.peldera.apible.blecontrol.interfaces.BleControl;
import com.peldera.apible.blecontrol.service.HeartBeatService;
import com.peldera.apible.blecontrol.service.SimpleMainService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * It extends Activity only to use its runOnUiThread. Every instance shares the static queues, the
 * locks and the scanned and target devices.
 */
public class BleLibrary extends Activity {

    /**
     * The queues are static, so all instances share them, and the head of each is the request sent
     * to the GATT.
     */
    private static Queue<BluetoothGattCharacteristic> readQueue = new LinkedList<>();
    private static Queue<BluetoothGattCharacteristic> writeQueue = new LinkedList<>();

    /**
     * A binary permit, held while a callback stores a value in the OtcBle characteristics map.
     */
    static Semaphore characteristicLock = new Semaphore(1);
    /**
     * A fair semaphore that onConnectionStateChange replaces with a fresh one on each new
     * connection, so permits taken on an earlier link do not carry over.
     */
    static Semaphore connectionLock = new Semaphore(1, true);

    private Context context;
    private int status;
    /**
     * Holds the status code of the last connection change, or the system connection state after
     * connect(String). A value of 133 makes connectToDevice reopen the GATT instead of reusing it.
     */
    private int gattStatus;
    /**
     * The only GATT whose callbacks change state here; callbacks from any other GATT object are
     * disconnected or closed.
     */
    private BluetoothGatt connGatt;
    private boolean gattServiceAvailable;
    private boolean connected;
    /**
     * Raised by connectToDevice before its adapter check, so failed attempts also count. Both
     * connect methods and resetState set it back to 0.
     */
    private int connectionAttempts;

    private boolean scanning;

    private Runnable resumeRunnable = null;
    private Handler resumeHandler = null;

    /**
     * Counts empty service discoveries in a row; a fourth empty result in a row disconnects.
     */
    public int discoverTries;

    /**
     * Each connection state callback appends its GATT, so one GATT appears once per state change.
     */
    public static ArrayList<BluetoothGatt> gattHistory = new ArrayList<>();

    /**
     * The last device accepted from a scan, shared by every instance.
     */
    private static ScannedDevice scannedDevice;
    /**
     * The device that a disconnect with an error status reconnects to; disconnectInternal and
     * resetState clear it.
     */
    private static ScannedDevice targetDevice;

    /**
     * Stores the context and resets the state, which closes no GATT yet because none is open.
     */
    public BleLibrary(Context context) {
        init(context);
    }

    /**
     * Without a context, checkBluetoothAdapter returns false, so scanning and connectToDevice do
     * nothing.
     */
    public BleLibrary() {

    }

    public static ScannedDevice getScannedDevice() {
        return scannedDevice;
    }

    /**
     * SimpleMainService.onDeviceFound filters first, so a rejected device is neither listed nor
     * made current. An accepted address that is new gets an entry with its bond flag set, and a
     * known one is updated with the new RSSI.
     */
    private void handleScannedDevice(final BluetoothDevice device, int rssi) {

        if (!SimpleMainService.onDeviceFound(new ScannedDevice(device, rssi))) {
            return;
        }

        ScannedDevice scannedDev = ScannedDevice.getScannedDeviceByAddress(device.getAddress());

        if (scannedDev == null) {

            scannedDev = new ScannedDevice(device, rssi);

            if (scannedDev.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                scannedDev.isBounded = true;
            }

            ScannedDevice.addDeviceToList(scannedDev);
        } else {
            scannedDev.update(device, rssi);
        }

        scannedDevice = scannedDev;

    }

    public enum BluetoothState {
        BluetoothOn,
        BluetoothOff,
        BluetoothUnavailable,
        BluetoothNotSupported,
        LocationServicesNotAvailable,
        Count,
        Invalid
    }

    /**
     * A null context counts as unsupported, not as an error.
     */
    private static boolean isBluetoothLeSupported(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private static BluetoothManager getBluetoothManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Asks the system service again on every call and returns null when there is no manager.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = null;

        if (getBluetoothManager(context) != null) {
            adapter = getBluetoothManager(context).getAdapter();
        }

        return adapter;
    }

    /**
     * Returns null when there is no adapter, or when the adapter gives no scanner.
     */
    private BluetoothLeScanner getLeScanner() {
        BluetoothLeScanner scanner = null;

        if (getBluetoothAdapter() != null) {
            scanner = getBluetoothAdapter().getBluetoothLeScanner();
        }

        return scanner;
    }

    /**
     * Each single result is handled on the UI thread, batch results are ignored, and a failed scan
     * stops scanning.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callBackType, ScanResult result) {

            runOnUiThread(() -> {
                Utils.errorLog("BleLibrary", String.format("Scanned device: %s", result.getDevice().getAddress()));
                handleScanResult(result);
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            Utils.errorLog("BleLibrary", "Scan Failed - Error Code: " + errorCode);
            stopScan();
        }

        // Devices without a name never reach handleScannedDevice, so the filter in
        // SimpleMainService sees only named ones.
        private void handleScanResult(final ScanResult scanResult) {
            final BluetoothDevice bluetoothDevice = scanResult.getDevice();
            final int rssi = scanResult.getRssi();

            // Only devices that report a name are considered
            if (bluetoothDevice.getName() != null) {
                handleScannedDevice(bluetoothDevice, rssi);
            }
        }
    };

    private void init(Context context) {
        this.context = context;
        resetState();
    }

    /**
     * The GATT is closed before the reference is dropped. The static scanned and target devices
     * are cleared for every instance, while gattStatus and discoverTries keep their values.
     */
    private void resetState() {
        scanning = false;
        scannedDevice = null;
        targetDevice = null;
        if (connGatt != null)
            connGatt.close();
        connGatt = null;
        status = BluetoothGatt.STATE_DISCONNECTED;
        gattServiceAvailable = false;
        connected = false;
        connectionAttempts = 0;
    }

    /**
     * Returns the result of connect(), or false for a null device, a failed adapter check or any
     * exception. For example, if gattStatus is 133 and connGatt is set, the old GATT is closed and
     * connectGatt opens a new one, with LE transport on API 23 and later.
     */
    private boolean connectToDevice(ScannedDevice dev) {
        if (dev == null) {
            return false;
        }

        connectionAttempts++;
        // The flags are cleared first, so reads and writes are refused until discovery finishes
        // again.
        gattServiceAvailable = false;
        connected = false;

        if (!checkBluetoothAdapter()) {
            return false;
        }

        try {
            // 133 is the generic GATT error; in that case the old GATT is discarded and a new one opened
            if (connGatt != null && gattStatus != 133) {
                status = BluetoothGatt.STATE_CONNECTING;

                return connGatt.connect();
            }

            if (gattStatus == 133 && connGatt != null) {
                connGatt.close();
            }

            // The transport argument only exists from API 23 (M) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connGatt = dev.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                connGatt = dev.getDevice().connectGatt(context, false, gattCallback);
            }

            if (this.connGatt == null) {
                Utils.errorLog("BleLibrary", "mConnGatt is null even when we try to connect.");
                return false;
            }
            status = BluetoothGatt.STATE_CONNECTING;
            return connGatt.connect();

        } catch (Exception err) {
            return false;
        }
    }

    /**
     * Returns true only if the link was connected or disconnecting when this was called.
     * BleControl is told before the GATT is disconnected. The GATT is disconnected but not closed
     * here, and both queues are emptied before OtcBle.free.
     */
    private boolean disconnectInternal() {

        boolean result = false;

        if (getStatus() == BluetoothGatt.STATE_CONNECTED || getStatus() == BluetoothGatt.STATE_DISCONNECTING) {
            result = true;
        }

        status = BluetoothGatt.STATE_DISCONNECTED;
        connected = false;
        gattServiceAvailable = false;

        targetDevice = null;

        BleControl control = OtcBle.getInstance().getBleControl();
        if (control != null) {
            control.onDisconnect();
        }

        try {
            if (connGatt != null) {
                try {
                    connGatt.disconnect();
                    // The reference is dropped only when disconnect() does not throw.
                    connGatt = null;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (NullPointerException e) {
            Utils.errorLog("BleLibrary", "NullPointerException", e);
        }

        readQueue.clear();
        writeQueue.clear();
        OtcBle.free();
        return result;
    }

    /**
     * Connection changes, discovery results and queue changes are moved to the UI thread, while
     * the read, write and notify handlers use the value on the binder thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newStatus) {

            runOnUiThread(() -> {

                Utils.errorLog("BleLibrary", String.format(Locale.US, "ConnectionState: %d  NewStatus: %d", status, newStatus));

                gattHistory.add(gatt);

                // A callback from a stale GATT changes no state: a connected one is disconnected
                // and any other is closed.
                if (connGatt != null && gatt != connGatt) {
                    if (newStatus == BluetoothGatt.STATE_CONNECTED) {
                        gatt.disconnect();
                    } else {
                        gatt.close();
                    }

                    return;
                }

                // The lambda parameter status hides the field, so the field is named through
                // BleLibrary.this.
                BleLibrary.this.status = newStatus;
                BleLibrary.this.gattStatus = status;

                if (newStatus == BluetoothGatt.STATE_CONNECTED) {

                    connectionLock = new Semaphore(1, true);

                    // A callback can arrive after startScan dropped the reference, so the
                    // connected GATT is adopted.
                    if (connGatt == null) {
                        connGatt = gatt;
                    }

                    connGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                    // Refreshing clears the cached services, so the discovery that follows reads
                    // them from the device.
                    refreshGatt(connGatt);

                    // Waits 1000 ms off the UI thread, then asks for discovery on the UI thread;
                    // if the request is refused, OtcBle disconnects.
                    Thread thread = new Thread(() -> {

                        Utils.wait(this, 1000);

                        try {

                            Utils.errorLog("BleLibrary", "Called Discover Services");

                            Utils.runOnUiThread(() -> {
                                if (!gatt.discoverServices()) {
                                    OtcBle.getInstance().disconnect();
                                    Utils.errorLog("BleLibrary", "Discover Services Failed...");
                                } else {

                                    // Retry discovery a few times if no services show up
                                    Thread discovery = new Thread(() -> {

                                        for (int i = 0; i < 3; i++) {
                                            Utils.wait(this, 1000);

                                            if (connGatt == null) {
                                                return;
                                            }

                                            if (!connected) {

                                                if (connGatt.getServices() == null || connGatt.getServices().size() == 0) {

                                                    Utils.runOnUiThread(() -> connGatt.discoverServices());
                                                }
                                            }
                                        }
                                    });

                                    discovery.start();

                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            disconnectInternal();
                        }
                    }, "DiscoverServicesThread");

                    thread.start();
                } else if (newStatus == BluetoothGatt.STATE_DISCONNECTED) {

                    // The queues are emptied first, so no queued request is sent on a GATT that is
                    // going away.
                    OtcBle.getInstance().resetChannels();

                    clean();

                    connected = false;

                    // A non-zero status reconnects to targetDevice. For example, status 133 is
                    // stored in gattStatus above, so connectToDevice closes the old GATT and opens
                    // a new one; with targetDevice null it returns false.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Logger.log("BleLibrary", String.format(Locale.US, "Disconnected by %d", status));
                        Utils.showToast(String.format(Locale.US, "Disconnected by %d", status));
                        Utils.runOnUiThread(() -> {
                            connectToDevice(targetDevice);
                        });

                    } else {
                        // A clean disconnect tears down through disconnectInternal and closes the
                        // callback's GATT, which disconnectInternal does not close.
                        disconnectInternal();

                        gatt.close();

                        writeQueue.clear();
                        readQueue.clear();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Utils.errorLog("BleLibrary", "Discovering services...");

            runOnUiThread(() -> {
                if (gatt.getServices().size() == 0) {

                    if (discoverTries < 3) {
                        Thread discover = new Thread(() -> {
                            Utils.wait(this, 1000);
                            Utils.runOnUiThread(gatt::discoverServices);
                        }, "Rediscover Services");
                        discover.start();
                        discoverTries++;
                    } else {
                        discoverTries = 0;
                        disconnect();
                    }
                    return;
                }

                discoverTries = 0;

                // gattServiceAvailable becomes true only when the main service has all six
                // characteristics. If the service is not listed, the flag keeps its earlier value.
                for (BluetoothGattService service : gatt.getServices()) {

                    if (service != null) {
                        if (service.getUuid() != null) {
                            if ("0010676e-6972-6565-6e69-676e4543544f".equalsIgnoreCase(service.getUuid().toString())) {

                                BluetoothGattCharacteristic gattCharacteristic1 = service.getCharacteristic(UUID.fromString("0110676e-6972-6565-6e69-676e4543544f"));
                                BluetoothGattCharacteristic gattCharacteristic2 = service.getCharacteristic(UUID.fromString("0210676e-6972-6565-6e69-676e4543544f"));
                                BluetoothGattCharacteristic gattCharacteristic3 = service.getCharacteristic(UUID.fromString("0310676e-6972-6565-6e69-676e4543544f"));
                                BluetoothGattCharacteristic gattCharacteristic4 = service.getCharacteristic(UUID.fromString("0410676e-6972-6565-6e69-676e4543544f"));
                                BluetoothGattCharacteristic gattCharacteristic5 = service.getCharacteristic(UUID.fromString("0510676e-6972-6565-6e69-676e4543544f"));
                                BluetoothGattCharacteristic gattCharacteristic6 = service.getCharacteristic(UUID.fromString("0610676e-6972-6565-6e69-676e4543544f"));

                                gattServiceAvailable = (gattCharacteristic1 != null && gattCharacteristic2 != null && gattCharacteristic3 != null && gattCharacteristic4 != null && gattCharacteristic5 != null && gattCharacteristic6 != null);

                                if (!gattServiceAvailable) {
                                    Utils.errorLog("BleLibrary", "ERROR: MAIN SERVICE found with invalid Characteristic VERSION!!!!");
                                }
                            }
                        }
                    }
                }

                // Set even when the main service is missing or incomplete, so callers check
                // isGattServiceAvailable separately.
                connected = true;
                Utils.errorLog("BleLibrary", "Connected");

                BleControl control = OtcBle.getInstance().getBleControl();
                if (control != null) {
                    control.onConnect();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    characteristicLock.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte[] data = characteristic.getValue();
                String uuid = characteristic.getUuid().toString();
                if (uuid.startsWith("01") || uuid.startsWith("02") || uuid.startsWith("07") || uuid.startsWith("08") || !OtcBle.usesCrypt) {
                    OtcBle.getInstance().characteristics.put(characteristic.getUuid().toString(), data);
                } else if (data == null || data.length < 3 + 16) {
                    Utils.errorLog("BleLibrary", "Unexpected characteristic length for " + uuid);
                } else {
                    byte[] toDecrypt = new byte[16];
                    System.arraycopy(data, 3, toDecrypt, 0, 16);
                    System.arraycopy(Crypt.decrypt(toDecrypt), 0, data, 3, 16);
                    System.arraycopy(Utils.restoreBytes(data), 0, data, 0, 3);
                    OtcBle.getInstance().characteristics.put(characteristic.getUuid().toString(), data);
                }
                characteristicLock.release();

                // For the heartbeat characteristic, byte 8 must equal the expected counter. When
                // it does, the counter advances, beats reset to 0 and the service is marked
                // running.
                if (characteristic.getUuid().toString().equals("0910676e-6972-6565-6e69-676e4543544f")) {
                    byte[] heartbeatValue = characteristic.getValue();
                    if (heartbeatValue != null && heartbeatValue.length > 8 && heartbeatValue[8] == HeartBeatService.heartbeat) {
                        HeartBeatService.heartbeat++;
                        // Zero is skipped as a heartbeat value
                        if (HeartBeatService.heartbeat == 0)
                            HeartBeatService.heartbeat++;

                        HeartBeatService.beats = 0;
                        HeartBeatService.isRunning = true;
                    }
                }
            } else {
                Utils.errorLog("BleLibrary", "ReadStatus: " + status);
                Logger.log("Read", String.format(Locale.US, "Read error %d", status));
            }

            // The head is removed on success and failure alike, so a failed read does not stall
            // the queue. The queues are only changed on the UI thread.
            runOnUiThread(() -> {
                try {
                    readQueue.remove();
                } catch (NoSuchElementException e) {
                    Utils.errorLog("Queue", "Error removing last element in queue", e);
                }

                runNextOperation();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                OtcBle.getInstance().busy = false;
                if (characteristic.getUuid().toString().equals("9910676e-6972-6565-6e69-676e4543544f")) {
                    readCharacteristic(9);
                }
            } else {
                Utils.errorLog("BleLibrary", "WriteStatus: " + status);
                Logger.log("Write", String.format(Locale.US, "Write error %d", status));
            }

            // The completed write leaves the queue, even when a refused one is still ahead of it.
            runOnUiThread(() -> {
                // Removes the first queue entry equal to the written characteristic, not always
                // the head.
                writeQueue.remove(characteristic);
                runNextOperation();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            try {
                characteristicLock.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Log.wtf("Notified", Utils.byteToString(characteristic.getValue()));

            OtcBle.getInstance().characteristics.put(characteristic.getUuid().toString(), characteristic.getValue());

            characteristicLock.release();
        }
    };

    // Pending writes take precedence over pending reads
    private void runNextOperation() {
        try {
            if (writeQueue.size() > 0) {
                if (writeQueue.element() != null) {
                    connGatt.writeCharacteristic(writeQueue.element());
                }
            } else if (readQueue.size() > 0) {
                if (readQueue.element() != null) {
                    connGatt.readCharacteristic(readQueue.element());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the stored resume action after 1 ms, but only if a handler has been set.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (resumeHandler != null) {
            resumeHandler.postDelayed(resumeRunnable, 1);
        }
    }

    /**
     * Returns true only with coarse location granted, BLE supported, and an adapter present and
     * enabled. Every failure except a missing context also calls resetState, so a failed check
     * drops the scanning and connection flags and closes the gatt.
     */
    public boolean checkBluetoothAdapter() {
        BluetoothState state = BluetoothState.Invalid;

        if (context == null) {
            state = BluetoothState.Invalid;
            return false;
        }

        boolean result = false;

        // Permission is checked first, so a missing permission is reported before BLE support or
        // the adapter state.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (isBluetoothLeSupported(context)) {

                if (getBluetoothManager(context) != null) {
                    if (getBluetoothManager(context).getAdapter() != null) {
                        if (!getBluetoothManager(context).getAdapter().isEnabled()) {
                            state = BluetoothState.BluetoothOff;
                            resetState();
                        } else {
                            state = BluetoothState.BluetoothOn;
                            result = true;
                        }
                    } else {
                        state = BluetoothState.BluetoothUnavailable;
                        resetState();
                    }
                } else {
                    state = BluetoothState.BluetoothUnavailable;
                    resetState();
                }
            } else {
                state = BluetoothState.BluetoothNotSupported;
                resetState();
            }
        } else {
            state = BluetoothState.LocationServicesNotAvailable;
            resetState();
        }

        return result;
    }

    public int getConnectionAttempts() {
        return connectionAttempts;
    }

    /**
     * Returns without effect when the adapter check fails, a scan is already running or a link is
     * up. The device list is cleared before results arrive.
     */
    public void startScan() {

        if (!checkBluetoothAdapter()) {
            return;
        }

        if (isScanning()) {
            return;
        }

        if (isConnected()) {
            return;
        }

        ScannedDevice.clearList();

        try {
            runOnUiThread(() -> {
                // The old GATT is disconnected but not closed before the reference is dropped.
                if (connGatt != null) {
                    connGatt.disconnect();
                    connGatt = null;
                }
            });
        } catch (NullPointerException e) {
            Utils.errorLog("BleLibrary", "NullPointerException", e);
        }

        if (getLeScanner() != null) {

            ScanSettings settings;

            // Low-latency scanning in the foreground, balanced scanning in the background.
            if (!Utils.appInBackground(context)) {
                settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            } else {
                settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            }

            // An empty filter list matches every advertiser; the name check in handleScanResult is
            // the only filter.
            List<ScanFilter> filters = new ArrayList<>();

            getLeScanner().startScan(filters, settings, scanCallback);

            scannedDevice = null;
            scanning = true;
        }
    }

    /**
     * scanning is cleared in finally, so it is false even when the adapter check fails or stopScan
     * throws.
     */
    public void stopScan() {

        try {

            if (checkBluetoothAdapter()) {
                if (getLeScanner() != null) {
                    getLeScanner().stopScan(scanCallback);
                }
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } finally {
            scanning = false;
        }
    }

    /**
     * Disconnects and closes the GATT on the UI thread, but leaves connected, gattServiceAvailable
     * and the queues as they are.
     */
    public void reset() {
        runOnUiThread(() -> {
            if (connGatt != null) {
                try {
                    status = BluetoothGatt.STATE_DISCONNECTED;
                    connGatt.disconnect();
                    connGatt.close();
                    connGatt = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike connect(ScannedDevice), this connects right away without LE transport. It takes the
     * system connection state just after connectGatt, and starts discovery only when that state is
     * already connected. It returns true whenever a device is found, whatever the connection
     * outcome.
     */
    public boolean connect(String address) {

        BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(address);

        if (device == null) {
            return false;
        }

        if (connGatt != null) {
            connGatt.close();
        }

        connGatt = device.connectGatt(context, false, gattCallback);
        targetDevice = new ScannedDevice(device, 0);

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        gattStatus = bluetoothManager.getConnectionState(device, BluetoothGatt.GATT);

        connected = gattStatus == BluetoothGatt.STATE_CONNECTED;

        if (connected) {
            if (!connGatt.discoverServices()) {
                disconnectInternal();
            }
        }

        connectionAttempts = 0;

        return true;
    }

    /**
     * Ignored while connected. The target is stored first, so a disconnect with an error status
     * later reconnects to it.
     */
    public void connect(ScannedDevice dev) {

        if (status != BluetoothGatt.STATE_CONNECTED) {
            targetDevice = dev;

            runOnUiThread(() -> {

                connectionAttempts = 0;
                connectToDevice(dev);
            });
        }
    }

    /**
     * Skipped when already disconnecting or disconnected. The status becomes disconnected without
     * waiting for the callback, so the later callback's disconnectInternal returns false.
     */
    public void disconnect() {

        runOnUiThread(() -> {
            if (getStatus() != BluetoothGatt.STATE_DISCONNECTING && getStatus() != BluetoothGatt.STATE_DISCONNECTED) {
                status = BluetoothGatt.STATE_DISCONNECTING;

                readQueue.clear();
                writeQueue.clear();

                try {
                    if (connGatt != null) {
                        connGatt.disconnect();
                    }
                    status = BluetoothGatt.STATE_DISCONNECTED;
                    OtcBle.free();
                } catch (Exception e) {
                    Utils.errorLog("Ble", "Error on disconnect", e);
                }
            }
        });
    }

    /**
     * Runs the adapter check each time, and a failed check also resets the state.
     */
    public boolean isConnected() {
        return checkBluetoothAdapter() &&
                connected;
    }

    public boolean isScanning() {
        return checkBluetoothAdapter() &&
                scanning;
    }

    public boolean isGattServiceAvailable() {
        return gattServiceAvailable;
    }

    /**
     * Shared by reads and writes and set inside the UI-thread actions.
     */
    boolean operationResult = false;

    /**
     * The index is one-based into the BleUuid list.
     */
    public boolean readCharacteristic(int index) {
        return readCharacteristic(BleUuid.getUUID(index));
    }

    public void writeCharacteristic(int index, byte[] value) {
        writeCharacteristic(BleUuid.getUUID(index), value);
    }

    /**
     * Returns what the posted action set; runOnUiThread runs that action at once only when the
     * caller is already on the UI thread.
     */
    public boolean readCharacteristic(final String uuid) {
        operationResult = false;
        runOnUiThread(() -> {
            if (connGatt == null || !connected) return;

            BluetoothGattService service;

            BluetoothGattCharacteristic gattCharacteristic;

            try {

                service = connGatt.getService(UUID.fromString("0010676e-6972-6565-6e69-676e4543544f"));
                if (service != null) {
                    gattCharacteristic = service.getCharacteristic(UUID.fromString(uuid));
                    if (gattCharacteristic != null) {

                        // Example: both queues empty, so the read is added as the only entry and
                        // sent now. If a write is pending, the read waits until runNextOperation
                        // runs after the write callback.
                        readQueue.add(gattCharacteristic);

                        // Only start the read right away when nothing else is pending
                        if (readQueue.size() == 1) {
                            if (writeQueue.size() == 0) {
                                if (connGatt.readCharacteristic(gattCharacteristic)) {
                                    operationResult = true;
                                } else {
                                    // No callback comes for a refused read, so it leaves the queue
                                    readQueue.remove();
                                    operationResult = false;
                                }
                            } else {
                                operationResult = true;
                            }
                        } else {
                            operationResult = true;
                        }

                        if (readQueue.size() != 1)
                            Utils.errorLog("Queue", "Read Queue with items " + readQueue.size());

                    } else {
                        operationResult = false;
                    }
                } else {
                    operationResult = false;
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        });

        return operationResult;
    }

    /**
     * Needs OtcBle connected. The caller's array is cloned, so it is not changed. For UUIDs
     * starting with 01, 02, 07 or 08 with crypt on, bytes 3 to 18 are encrypted and bytes 0 to 2
     * come from Utils.displaceBytes, so the value must be at least 19 bytes long.
     */
    public void writeCharacteristic(final String uuid, byte[] value) {

        if (!OtcBle.getInstance().isConnected()) {
            return;
        }

        byte[] toSend = value.clone();
        if (uuid.startsWith("01") || uuid.startsWith("07") || uuid.startsWith("02") || uuid.startsWith("08")) {
            if (OtcBle.usesCrypt) {
                byte[] encrypt = new byte[16];
                System.arraycopy(value, 3, encrypt, 0, 16);
                System.arraycopy(Crypt.encrypt(encrypt), 0, toSend, 3, 16);
                System.arraycopy(Utils.displaceBytes(value), 0, toSend, 0, 3);
            }
        }

        runOnUiThread(() -> {
            if (connGatt == null || !connected) return;

            BluetoothGattService service;

            BluetoothGattCharacteristic gattCharacteristic;

            try {
                service = connGatt.getService(UUID.fromString("0010676e-6972-6565-6e69-676e4543544f"));
                if (service != null) {
                    gattCharacteristic = service.getCharacteristic(UUID.fromString(uuid));
                    if (gattCharacteristic != null) {

                        gattCharacteristic.setValue(toSend);

                        writeQueue.add(gattCharacteristic);

                        // Each write is sent at once, whatever the queue holds. With more than one
                        // entry queued the result is reported as true, since runNextOperation
                        // resends the head after callbacks.
                        operationResult = connGatt.writeCharacteristic(gattCharacteristic);

                        if (writeQueue.size() != 1) {
                            Utils.errorLog("Queue", "Write Queue with items " + writeQueue.size());
                            operationResult = true;
                        }
                    } else {
                        operationResult = false;
                    }
                } else {
                    operationResult = false;
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Only empties the queues. An operation already sent still gets its callback, which then finds
     * its queue empty.
     */
    public void clean() {
        readQueue.clear();
        writeQueue.clear();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    // Clears the cached services through the hidden BluetoothGatt.refresh() method
    private void refreshGatt(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            refresh.invoke(gatt);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null after a disconnect, reset or scan start has dropped the GATT.
     */
    @Nullable
    public BluetoothGatt getConnGatt() {
        return connGatt;
    }
}
