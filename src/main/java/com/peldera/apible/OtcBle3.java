/*
 * Wraps one shared RxAndroidBle client to scan for devices, hold one connection and read, write or
 * get notified on GATT characteristics, handing results back through callback interfaces.
 * initWithContext must run first: it creates the client that scanning and connecting use, and it
 * loads the ble_spec.csv asset into a row list plus an index from column 3 to row, which
 * getAddress and getLength read. connect stores the RxBleConnection that every read, write and
 * notification method dereferences, so those calls need an established connection. The Crypt
 * variants pass data through Crypt.encryptBle or Crypt.decryptBle around the same calls.
 */
package com.peldera.apible;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.Keep;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.peldera.apible.blecontrol.interfaces.OnCharacteristicRead;
import com.peldera.apible.blecontrol.interfaces.OnCharacteristicWrite;
import com.peldera.apible.blecontrol.interfaces.OnScanDeviceFound;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.exceptions.BleException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Keep
public class OtcBle3 {
    /**
     * Created on the first getInstance call and then returned to every later caller.
     */
    private static OtcBle3 instance = null;
    private RxBleClient rxBleClient;
    private Disposable scanSubscription;
    private Disposable connection;
    public CarStatus carStatus = new CarStatus();
    /**
     * Null until the first connection emits; the characteristic methods below call it without a
     * null check.
     */
    private RxBleConnection rxBleConnection;

    public static OtcBle3 getInstance(){
        if (instance == null) {
            instance = new OtcBle3();
        }
        return instance;
    }

    /**
     * Maps a column 3 identifier to its row index in mCsv; when two rows share an identifier, the
     * later row wins because put overwrites.
     */
    private Map<String, Integer> mBakedCsv;
    private OtcBle3() {
        // Installed globally through RxJavaPlugins, so it applies to every Rx stream in the
        // process: an UndeliverableException wrapping a BleException is dropped, and any other
        // undeliverable error is rethrown as a RuntimeException.
        RxJavaPlugins.setErrorHandler(throwable -> {
            if (throwable instanceof UndeliverableException && throwable.getCause() instanceof BleException) {
                return;
            }
            throw new RuntimeException("Unexpected Throwable in RxJavaPlugins error handler", throwable);
        });
    }

    /**
     * Rows of ble_spec.csv kept after filtering; column 1 holds a hex address, column 2 a decimal
     * length and column 3 the identifier.
     */
    private ArrayList<String[]> mCsv;
    private void bakeCsv() {
        mBakedCsv = new HashMap<>();
        for (int rowIndex = 0; rowIndex < mCsv.size(); rowIndex++) {
            mBakedCsv.put(mCsv.get(rowIndex)[3], rowIndex);
        }
    }

    public void initWithContext(Context context) {
        rxBleClient = RxBleClient.create(context);
        // Drops rows whose column 3 is "0" or "TAG"; a row with fewer than four columns throws
        // here. If the asset cannot be read, readCSV returns an empty list and every lookup later
        // fails.
        mCsv = (ArrayList<String[]>) Stream.of(Utils.readCSV("ble_spec.csv", context, ",")).filter(row -> !row[3].equals("0") && !row[3].equals("TAG")).collect(Collectors.toList());
        bakeCsv();
    }

    public int getAddress(String identifier) {
        // Column 1 is parsed as hex, so "1A" gives 26; an unknown identifier makes mBakedCsv.get
        // return null, and unboxing it throws a NullPointerException.
        return Integer.parseInt(mCsv.get(mBakedCsv.get(identifier))[1], 16);
    }

    public int getLength(String identifier) {
        // Unlike getAddress, column 2 is parsed as decimal.
        return Integer.parseInt(mCsv.get(mBakedCsv.get(identifier))[2]);
    }

    /**
     * Scans with default settings and no filter, after cancelling a scan still running; the scan
     * stops once the callback returns true or the scan fails.
     */
    public void scanDevices(OnScanDeviceFound onScanDeviceFound) {
        cancelScan();
        scanSubscription = rxBleClient.scanBleDevices(
                new ScanSettings.Builder().build(),
        new ScanFilter[0]).subscribe(scanResult -> {
            // The callback runs for each result; returning true disposes the scan.
            if (onScanDeviceFound.onDeviceFound(scanResult))
                scanSubscription.dispose();
        },
        throwable -> {
            // The error may come during subscribe, before scanSubscription is assigned.
            cancelScan();
        });
    }

    public void cancelScan() {
        if (scanSubscription != null && !scanSubscription.isDisposed())
            scanSubscription.dispose();
    }

    /**
     * Connects with autoConnect on, after closing an earlier connection. The connected flag turns
     * true only after service discovery finds the expected service UUID.
     */
    public void connect(String macAddress) {
        // Resets the flag and disposes any earlier connection, so only one connection subscription
        // is held.
        disconnect();
        connection = rxBleClient.getBleDevice(macAddress)
                .establishConnection(true)
                .subscribe(deviceConnection -> {
                            rxBleConnection = deviceConnection;
                            // The discovery subscription is not stored; the connection only counts
                            // as connected once a discovered service's UUID string matches this
                            // literal.
                            deviceConnection.discoverServices().subscribe((rxBleDeviceServices, throwable) -> {
                                if (throwable == null) {
                                    for (BluetoothGattService service : rxBleDeviceServices.getBluetoothGattServices()) {
                                        if (service.getUuid().toString().equals("0010676e-6972-6565-6e69-676e4543544f")) {
                                            mConnected = true;
                                        }
                                    }
                                }
                            });
                        },
        throwable -> {
            Utils.errorLog("OtcBle3", throwable.getLocalizedMessage());
            // Disposes and clears the flag so isConnecting reports false after a failure.
            connection.dispose();
            mConnected = false;
        });
    }

    /**
     * Set only from service discovery; cleared by disconnect and by a connection error.
     */
    private boolean mConnected = false;
    public void disconnect() {
        mConnected = false;
        if (connection != null && !connection.isDisposed())
            connection.dispose();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        // True while the connection subscription is alive but the service match has not happened,
        // which also covers a live link whose services lack the expected UUID.
        return !mConnected && connection != null && !connection.isDisposed();
    }

    public void readCharacteristic(UUID uuid, OnCharacteristicRead onCharacteristicRead) {
        rxBleConnection.readCharacteristic(uuid)
                .subscribe((bytes, throwable) -> {
                    // On failure the error is only logged and the callback is never called, unlike
                    // readCharacteristicCrypt, which passes null.
                    if (throwable == null)
                        onCharacteristicRead.onRead(bytes);
                    else
                        Utils.errorLog("OtcBle3", throwable.getLocalizedMessage());
                });
    }

    public void writeCharacteristic(UUID uuid, byte[] data, OnCharacteristicWrite onCharacteristicWrite) {
        rxBleConnection.writeCharacteristic(uuid, data)
                .subscribe((bytes, throwable) -> {
                    if (throwable == null)
                        onCharacteristicWrite.onWrite(true);
                    else {
                        Utils.errorLog("OtcBle3", throwable.getLocalizedMessage());
                        onCharacteristicWrite.onWrite(false);
                    }
                });
    }

    public void subscribeToCh9(OnCharacteristicRead onCharacteristicRead) {
        // setupNotification emits an Observable of notifications; flatMap flattens it so each
        // notification's bytes reach onRead. On error onRead gets null and the stream ends.
        rxBleConnection.setupNotification(UUID.fromString("0910676e-6972-6565-6e69-676e4543544f"))
                .flatMap(notificationObservable -> notificationObservable)
                .subscribe(onCharacteristicRead::onRead, throwable -> {
                    onCharacteristicRead.onRead(null);
                });
    }

    public void readCharacteristicCrypt(UUID uuid, OnCharacteristicRead onCharacteristicRead) {
        rxBleConnection.readCharacteristic(uuid)
                .subscribe((bytes, throwable) -> {
                    if (throwable == null) {
                        Utils.errorLog("OtcBle3", "Read " + uuid.toString() + ": " + Utils.byteToString(bytes));
                        // The raw bytes are logged before decryption and the decrypted bytes after
                        // it; only the decrypted array reaches the callback.
                        byte[] decrypted = Crypt.decryptBle(bytes);
                        Utils.errorLog("OtcBle3", "Read Decrypt " + uuid.toString() + ": " + Utils.byteToString(decrypted));
                        onCharacteristicRead.onRead(decrypted);
                    }
                    else {
                        Utils.errorLog("OtcBle3", throwable.getLocalizedMessage());
                        onCharacteristicRead.onRead(null);
                    }
                });
    }

    public void writeCharacteristicCrypt(UUID uuid, byte[] data, OnCharacteristicWrite onCharacteristicWrite) {
        Utils.errorLog("OtcBle3", "Write " + uuid.toString() + ": " + Utils.byteToString(data));
        Utils.errorLog("OtcBle3", "Write Crypt " + uuid.toString() + ": " + Utils.byteToString(Crypt.encryptBle(data)));
        // encryptBle runs again here on the same input; the log above used the result of a
        // separate call.
        rxBleConnection.writeCharacteristic(uuid, Crypt.encryptBle(data))
                .subscribe((bytes, throwable) -> {
                    if (throwable == null)
                        onCharacteristicWrite.onWrite(true);
                    else {
                        Utils.errorLog("OtcBle3", throwable.getLocalizedMessage());
                        onCharacteristicWrite.onWrite(false);
                    }
                });
    }
}
