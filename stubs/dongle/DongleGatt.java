/*
 * Stand-in radio for the dongle (see Dongle): a Robolectric shadow of BluetoothGatt that connects
 * a gatt to a placed dongle, discovers its service and carries reads, writes and notifications.
 */
package dongle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Implements(BluetoothGatt.class)
public class DongleGatt extends ShadowBluetoothGatt {
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID OTHER_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final ScheduledExecutorService RADIO = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dongle radio");
        thread.setDaemon(true);
        return thread;
    });

    @RealObject
    private BluetoothGatt gatt;
    private final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    private volatile Dongle dongle;
    private boolean connecting;
    private boolean busy;

    static UUID uuid(int characteristic) {
        return UUID.fromString(String.format(Locale.US, "%02x10676e-6972-6565-6e69-676e4543544f", characteristic));
    }

    private String address() {
        return gatt.getDevice().getAddress();
    }

    /** Called by connectGatt: a placed dongle accepts the connection. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        Dongle placed = Dongle.at(address());
        if (placed == null)
            return;
        BluetoothGattService service = new BluetoothGattService(placed.offersService ? UUID.fromString(Dongle.SERVICE) : OTHER_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int n : Dongle.characteristics()) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(n),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        addDiscoverableService(service);
        accept();
    }

    /** Connecting again: accepted once while the dongle is there. */
    @Implementation
    @Override
    protected boolean connect() {
        if (Dongle.at(address()) == null)
            return false;
        accept();
        return true;
    }

    private synchronized void accept() {
        if (connecting || isConnected())
            return;
        connecting = true;
        Dongle.post(() -> {
            synchronized (this) {
                connecting = false;
            }
            Dongle placed = Dongle.at(address());
            if (placed == null || isClosed() || isConnected())
                return;
            dongle = placed;
            placed.connected(this);
            notifyConnection(address());
        });
    }

    @Implementation
    @Override
    protected void disconnect() {
        drop();
    }

    /** The link ends: the client gets the disconnect callback. */
    void drop() {
        if (dongle != null)
            dongle.links.remove(this);
        synchronized (this) {
            dongle = null;
            busy = false;
        }
        if (isConnected())
            notifyDisconnection(address());
    }

    /** One operation at a time, as on a phone: a second one while busy is refused. */
    private synchronized Dongle start(boolean read) {
        if (dongle == null || busy || dongle.refuses(read))
            return null;
        busy = true;
        return dongle;
    }

    /** The answer comes back after the radio's round trip, on the main thread, while linked. */
    private void answer(Runnable callback) {
        RADIO.schedule(() -> Dongle.post(() -> {
            synchronized (this) {
                busy = false;
                if (dongle == null)
                    return;
            }
            callback.run();
        }), 1, TimeUnit.MILLISECONDS);
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Unlike BluetoothGatt, which returns false for a characteristic without the read
        // property, this stub skips that check; a read is refused only when there is no link, a
        // request is pending or a counted refusal remains.
        Dongle linked = start(true);
        if (linked == null)
            return false;
        byte[] value = linked.serve(number(characteristic));
        answer(() -> {
            if (linked.failingReads.contains(number(characteristic))) {
                getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                return;
            }
            characteristic.setValue(value);
            super.readCharacteristic(characteristic);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The property check that BluetoothGatt makes before a write is missing here too; the
        // dongle takes the value at once and only the callback waits for the round trip.
        Dongle linked = start(false);
        if (linked == null)
            return false;
        linked.receive(number(characteristic), characteristic.getValue());
        answer(() -> super.writeCharacteristic(characteristic));
        return true;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (enable)
            subscribed.add(characteristic.getUuid());
        else
            subscribed.remove(characteristic.getUuid());
        return characteristic.getService() != null;
    }

    /** A changed value reaches a client that subscribed to it. */
    void notifyChanged(int number, byte[] value) {
        BluetoothGattService service = gatt.getService(UUID.fromString(Dongle.SERVICE));
        BluetoothGattCallback callback = getGattCallback();
        if (service == null || callback == null || !subscribed.contains(uuid(number)))
            return;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(number));
        RADIO.schedule(() -> Dongle.post(() -> {
            if (dongle == null)
                return;
            characteristic.setValue(value);
            callback.onCharacteristicChanged(gatt, characteristic, value);
        }), 1, TimeUnit.MILLISECONDS);
    }

    private static int number(BluetoothGattCharacteristic characteristic) {
        return Integer.parseInt(characteristic.getUuid().toString().substring(0, 2), 16);
    }
}
