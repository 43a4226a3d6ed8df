package com.peldera.apible;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.peldera.apible.blecontrol.interfaces.BleControl;
import com.peldera.apible.blecontrol.service.SimpleMainService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import dongle.Dongle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone and its user give the library: Bluetooth on, the permissions granted, a fresh
 * library; and a main thread that keeps running while a worker makes blocking calls.
 */
public abstract class Host {
    static final String MAC = "00:11:22:33:44:AA";
    Application app;
    Dongle dongle;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReflectionHelpers.setStaticField(OtcBle.class, "instance", null);
        ReflectionHelpers.setStaticField(OtcBle3.class, "instance", null);
        ReflectionHelpers.setStaticField(Crypt.class, "keySpec", null);
        OtcBle.usesCrypt = false;
        SimpleMainService.devFound = null;
    }

    @After
    public void takeDonglesAway() {
        Dongle.removeAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The library as an app sets it up. */
    OtcBle library() {
        OtcBle otcBle = OtcBle.getInstance();
        otcBle.setContext(app);
        otcBle.createBleLibrary();
        return otcBle;
    }

    /** A dongle placed, and the library connected to it by MAC, typed in lower case. */
    OtcBle connected() {
        dongle = Dongle.place(MAC, "MMC0001");
        OtcBle otcBle = library();
        otcBle.setDeviceMac(MAC.toLowerCase(Locale.US));
        assertTrue(otcBle.connect());
        until(otcBle::isConnected);
        return otcBle;
    }

    /** Counts the library's connects and disconnects. */
    static BleControl counting(AtomicInteger connects, AtomicInteger disconnects) {
        return new BleControl() {
            public void onConnect() { connects.incrementAndGet(); }
            public void onDisconnect() { disconnects.incrementAndGet(); }
        };
    }

    /** Runs a blocking call on a worker thread while the main looper runs. */
    static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        until(task::isDone);
        return task.get();
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
