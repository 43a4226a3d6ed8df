/*
 * Example: the library used as a phone app would, under Robolectric (the phone) against the
 * dongle stand-in from stubs/ (the car). Run it with: mvn -q -Pexample test
 */
import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.peldera.apible.Constants;
import com.peldera.apible.OtcBle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import dongle.Dongle;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarApp {
    private static final String MAC = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The phone's user grants the permissions and turns Bluetooth on
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // The car: its dongle with a serial number, a VIN and the car's status
        Dongle dongle = Dongle.place(MAC, "MMC0001");
        dongle.setTag("SN", new byte[]{0x20, 0x24, 0x00, 0x00, 0x00, 0x00, 0x12, 0x34});
        dongle.setValue(0x0B, "WBA12345678901234".getBytes(StandardCharsets.US_ASCII));
        byte[] status = new byte[20];
        status[0] = 73;                                     // fuel, %
        status[1] = 0x40;                                   // odometer 123456, least significant first
        status[2] = (byte) 0xE2;
        status[3] = 0x01;
        status[6] = 0x18;                                   // a door open, ignition (KL15) on
        dongle.setValue(0x09, status);
        dongle.setValue(0x0A, new byte[20]);

        // The app: set up on the main thread, connect, and read off it
        OtcBle otcBle = OtcBle.getInstance();
        otcBle.setContext(app);
        otcBle.createBleLibrary();
        otcBle.setDeviceMac(MAC);
        otcBle.connect();
        Thread worker = new Thread(() -> {
            while (!otcBle.isConnected())
                Thread.yield();
            otcBle.readSN();
            otcBle.readVin();
            for (int characteristic = 0x09; characteristic <= 0x0B; characteristic++)
                otcBle.readBle(characteristic);
            while (otcBle.readInstantCharacteristic(0x09) == null || otcBle.readInstantCharacteristic(0x0A) == null
                    || otcBle.readInstantCharacteristic(0x0B) == null)
                Thread.yield();
            otcBle.updateCarData();

            System.out.println("Serial number: " + otcBle.serialNumber);
            System.out.println("VIN:           " + otcBle.vin);
            System.out.println("Fuel:          " + otcBle.carStatus.getIntVar(Constants.FUEL) + " %");
            System.out.println("Odometer:      " + otcBle.carStatus.getIntVar(Constants.ODOMETER));
            System.out.println("Doors open:    " + otcBle.carStatus.getBitVar(Constants.DOORS));
            System.out.println("KL15:          " + otcBle.carStatus.getBitVar(Constants.KL15));
            otcBle.disconnect();
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
    }
}
