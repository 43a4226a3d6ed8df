/*
 * Stand-in for the car's BLE dongle ("MMC..."), a device that is not rebuilt here. Test class path
 * only: it lets the library's own code run under Robolectric through android.bluetooth, with
 * DongleGatt and DongleScanner as the radio. Every answer is computed from what was written to it
 * and what its caller placed in it.
 */
package dongle;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Dongle {
    public static final String SERVICE = "0010676e-6972-6565-6e69-676e4543544f";

    private static final Map<String, Dongle> placed = new ConcurrentHashMap<>();

    public final String mac;
    public final String name;
    public final byte[] internal = new byte[0x20000];
    public final byte[] external = new byte[0x100000];
    /** When set, a permission request leaves phoneState at 0 (NOP). */
    public volatile boolean refusePermission;
    /** When cleared, the dongle offers another service in place of the link's service. */
    public volatile boolean offersService = true;
    /** The radio refuses this many of the next reads or writes, as a busy stack does. */
    public volatile int refuseReads, refuseWrites;
    /** Reads of these characteristics come back with a GATT error. */
    public final Set<Integer> failingReads = ConcurrentHashMap.newKeySet();
    /** When set, a new answer frame shows from the second read of its characteristic on. */
    public volatile boolean late;

    private final Map<Integer, byte[]> values = new ConcurrentHashMap<>();
    private final Map<String, int[]> spec = new HashMap<>();
    private final Channel primary = new Channel(0x02, 0x04, 0x06, 0x08);
    private final Channel secondary = new Channel(0x01, 0x03, 0x05, 0x07);
    final List<DongleGatt> links = new CopyOnWriteArrayList<>();
    private boolean rotate;
    private SecretKeySpec key;

    private Dongle(String mac, String name) {
        this.mac = mac;
        this.name = name;
        for (int n : new int[]{0x03, 0x04, 0x05, 0x06, 0x09, 0x0A, 0x0B})
            values.put(n, new byte[20]);
        readSpec();
    }

    /** Places a dongle that advertises at mac under name, found by any scan. */
    public static Dongle place(String mac, String name) {
        Dongle dongle = new Dongle(mac, name);
        placed.put(mac, dongle);
        DongleScanner.advertise(dongle);
        return dongle;
    }

    /** Takes every dongle away and forgets every scan: for a fresh start. */
    public static void removeAll() {
        for (Dongle dongle : placed.values())
            dongle.remove();
        DongleScanner.scanning.clear();
    }

    static Dongle at(String mac) {
        return placed.get(mac);
    }

    synchronized boolean refuses(boolean read) {
        if (read ? refuseReads <= 0 : refuseWrites <= 0)
            return false;
        if (read)
            refuseReads--;
        else
            refuseWrites--;
        return true;
    }

    static Collection<Dongle> all() {
        return placed.values();
    }

    /** Takes the dongle away: a connected client gets the disconnect callback. */
    public void remove() {
        placed.remove(mac);
        for (DongleGatt link : links)
            link.drop();
        links.clear();
    }

    /**
     * Frames to 01/02/07/08 arrive with the 3-byte header rotated right by 3 bits, and with bytes
     * 3-18 AES/ECB-encrypted when a key is given; everything served comes back the same way.
     */
    public void setFraming(boolean rotate, byte[] key) {
        this.rotate = rotate;
        this.key = key == null ? null : new SecretKeySpec(key.clone(), "AES");
    }

    public void setTag(String tag, byte[] value) {
        System.arraycopy(value, 0, internal, spec.get(tag)[0], value.length);
    }

    public byte[] getTag(String tag) {
        int[] row = spec.get(tag);
        return Arrays.copyOfRange(internal, row[0], row[0] + row[1]);
    }

    public int address(String tag) {
        return spec.get(tag)[0];
    }

    /** Sets the 20-byte value of 09 (car status), 0a (GPS status) or 0b (VIN) and notifies it. */
    public void setValue(int characteristic, byte[] value) {
        values.put(characteristic, Arrays.copyOf(value, 20));
        for (DongleGatt link : links)
            link.notifyChanged(characteristic, serve(characteristic));
    }

    public byte[] getValue(int characteristic) {
        return values.get(characteristic).clone();
    }

    /** A new link: answers are numbered from 1 again. */
    void connected(DongleGatt link) {
        primary.reset();
        secondary.reset();
        links.add(link);
    }

    /** The value a client reads, framed as the link is. */
    synchronized byte[] serve(int characteristic) {
        byte[] value = values.get(characteristic);
        if (value == null)
            return new byte[20];
        for (Channel channel : new Channel[]{primary, secondary}) {
            if (characteristic == channel.answer && channel.coming != null) {
                values.put(characteristic, channel.coming);
                channel.coming = null;
            }
        }
        return characteristic == 0x99 ? value.clone() : encode(value);
    }

    /** A value a client wrote. */
    synchronized void receive(int characteristic, byte[] value) {
        if (characteristic == 0x99) {
            values.put(0x99, value.clone());
            if (value.length >= 2 && value[0] == 0) {
                byte[] status = getValue(0x09);
                status[8] = value[1];
                setValue(0x09, status);
            }
            return;
        }
        for (Channel channel : new Channel[]{primary, secondary}) {
            if (characteristic == channel.in)
                channel.frame(decode(value));
            else if (characteristic == channel.confirm)
                channel.confirmed(decode(value));
        }
    }

    private byte[] decode(byte[] value) {
        byte[] frame = Arrays.copyOf(value, 20);
        if (!rotate)
            return frame;
        System.arraycopy(cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(frame, 3, 19)), 0, frame, 3, 16);
        int header = triple(frame, 0);
        putTriple(frame, 0, ((header << 3) | (header >>> 21)) & 0xFFFFFF);
        return frame;
    }

    private byte[] encode(byte[] value) {
        byte[] frame = value.clone();
        if (!rotate)
            return frame;
        System.arraycopy(cipher(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(frame, 3, 19)), 0, frame, 3, 16);
        int header = triple(value, 0);
        putTriple(frame, 0, ((header >>> 3) | ((header & 7) << 21)) & 0xFFFFFF);
        return frame;
    }

    private byte[] cipher(int mode, byte[] block) {
        if (key == null)
            return block;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, key);
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a whole command and gives the byte stream of its answer. */
    private byte[] execute(byte[] cmd) {
        int op = cmd[0] & 0xFF;
        if (op < 1 || op > 4)
            return new byte[]{(byte) 0xFF, cmd[0], 2};
        if ((sum(cmd, 0, cmd.length - 1) & 0xFF) != (cmd[cmd.length - 1] & 0xFF))
            return new byte[]{(byte) 0xFF, cmd[0], 1};
        int address = triple(cmd, 1);
        int length = triple(cmd, 4);
        byte[] memory = op == 1 || op == 3 ? internal : external;
        if (address + length > memory.length)
            return new byte[]{(byte) 0xFF, cmd[0], 3};
        if (op <= 2) {
            byte[] answer = new byte[length + 2];
            answer[0] = cmd[0];
            System.arraycopy(memory, address, answer, 1, length);
            answer[length + 1] = (byte) sum(answer, 0, length + 1);
            return answer;
        }
        System.arraycopy(cmd, 7, memory, address, length);
        int control = spec.get("phoneControl")[0];
        if (op == 3 && address <= control && control < address + length)
            internal[spec.get("phoneState")[0]] = refusePermission ? 0 : internal[control];
        byte[] header = Arrays.copyOf(cmd, 8);
        header[7] = (byte) sum(header, 0, 7);
        return header;
    }

    private void readSpec() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("ble_spec.csv")))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] row = line.split(",");
                if (!row[3].equals("TAG"))
                    spec.put(row[3], new int[]{Integer.parseInt(row[1], 16), Integer.parseInt(row[2])});
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int sum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++)
            sum += data[i] & 0xFF;
        return sum;
    }

    private static int triple(byte[] data, int at) {
        return ((data[at] & 0xFF) << 16) | ((data[at + 1] & 0xFF) << 8) | (data[at + 2] & 0xFF);
    }

    private static void putTriple(byte[] data, int at, int value) {
        data[at] = (byte) (value >> 16);
        data[at + 1] = (byte) (value >> 8);
        data[at + 2] = (byte) value;
    }

    /** One command channel: frames in, acknowledgements, answers and their confirmations. */
    private class Channel {
        final int in, ack, answer, confirm;
        final ByteArrayOutputStream command = new ByteArrayOutputStream();
        final ArrayDeque<byte[]> pending = new ArrayDeque<>();
        boolean awaitingConfirm;
        int answerNumber;
        byte[] coming;

        Channel(int in, int ack, int answer, int confirm) {
            this.in = in;
            this.ack = ack;
            this.answer = answer;
            this.confirm = confirm;
        }

        void reset() {
            command.reset();
            pending.clear();
            coming = null;
            awaitingConfirm = false;
            answerNumber = 0;
            values.put(ack, new byte[20]);
            values.put(answer, new byte[20]);
        }

        /** A host frame: [frameNo, 0, count, payload..., checksum]. */
        void frame(byte[] frame) {
            byte[] ackValue = new byte[20];
            ackValue[0] = frame[0];
            values.put(ack, ackValue);
            command.write(frame, 3, Math.min(frame[2] & 0xFF, 16));
            byte[] cmd = command.toByteArray();
            if (cmd.length == 0)
                return;
            int op = cmd[0] & 0xFF;
            int whole;
            if (op == 1 || op == 2)
                whole = 8;
            else if (op == 3 || op == 4)
                whole = cmd.length >= 7 ? 8 + triple(cmd, 4) : Integer.MAX_VALUE;
            else
                whole = cmd.length;
            if (cmd.length < whole)
                return;
            command.reset();
            answer(execute(cmd));
        }

        /** Splits an answer into frames of 16 bytes, numbered 1 to 255. */
        void answer(byte[] stream) {
            for (int offset = 0; offset < stream.length; offset += 16) {
                int count = Math.min(16, stream.length - offset);
                byte[] frame = new byte[20];
                answerNumber = answerNumber == 255 ? 1 : answerNumber + 1;
                frame[0] = (byte) answerNumber;
                frame[2] = (byte) count;
                System.arraycopy(stream, offset, frame, 3, count);
                frame[19] = (byte) sum(frame, 3, 3 + count);
                pending.add(frame);
            }
            if (!awaitingConfirm)
                showNext();
        }

        /** The host's copy of the shown answer frame, bytes 1 and 2 zeroed. */
        void confirmed(byte[] frame) {
            byte[] shown = values.get(answer);
            if (awaitingConfirm && frame[0] == shown[0] && frame[1] == 0 && frame[2] == 0) {
                awaitingConfirm = false;
                showNext();
            }
        }

        private void showNext() {
            if (pending.isEmpty())
                return;
            if (late)
                coming = pending.poll();
            else
                values.put(answer, pending.poll());
            awaitingConfirm = true;
        }
    }

    /** Characteristics the dongle offers: 01..0b and 99. */
    static List<Integer> characteristics() {
        List<Integer> list = new ArrayList<>();
        for (int n = 1; n <= 0x0B; n++)
            list.add(n);
        list.add(0x99);
        return list;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
