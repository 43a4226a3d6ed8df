/*
 * Stand-in radio for the dongle (see Dongle): a Robolectric shadow of BluetoothLeScanner that
 * reports every placed dongle to every running scan, as its advertising would.
 */
package dongle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Reports every placed dongle to every running scan via Dongle.post, when a scan starts and
 * whenever a dongle advertises.
 */
@Implements(BluetoothLeScanner.class)
public class DongleScanner extends ShadowBluetoothLeScanner {
    static final Set<ScanCallback> scanning = ConcurrentHashMap.newKeySet();

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        scanning.add(callback);
        // Unlike Android, which delivers only results matching the scan filters, this stub ignores
        // filters and settings and reports every dongle.
        for (Dongle dongle : Dongle.all())
            report(callback, dongle);
    }

    @Implementation
    @Override
    protected void stopScan(ScanCallback callback) {
        super.stopScan(callback);
        scanning.remove(callback);
    }

    static void advertise(Dongle dongle) {
        for (ScanCallback callback : scanning)
            report(callback, dongle);
    }

    private static void report(ScanCallback callback, Dongle dongle) {
        Dongle.post(() -> {
            if (!scanning.contains(callback) || Dongle.at(dongle.mac) != dongle)
                return;
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dongle.mac);
            shadowOf(device).setName(dongle.name);
            byte[] name = dongle.name.getBytes(StandardCharsets.US_ASCII);
            byte[] advertising = new byte[5 + name.length];
            advertising[0] = 2;
            advertising[1] = 0x01;
            advertising[2] = 0x06;
            advertising[3] = (byte) (name.length + 1);
            advertising[4] = 0x09;
            System.arraycopy(name, 0, advertising, 5, name.length);
            // RSSI is fixed at -60, where a real scan reports the measured strength.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device, ScanRecord.parseFromBytes(advertising), -60, SystemClock.elapsedRealtimeNanos()));
        });
    }
}
