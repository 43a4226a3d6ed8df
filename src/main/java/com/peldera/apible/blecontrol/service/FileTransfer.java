package com.peldera.apible.blecontrol.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.peldera.apible.CarStatus;
import com.peldera.apible.OtcBle;
import com.peldera.apible.Utils;
import com.peldera.apible.blecontrol.enums.ControlState;
import com.peldera.apible.blecontrol.interfaces.OnFileTransferComplete;
import com.peldera.apible.blecontrol.interfaces.OnFileTransferStarted;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Background loop that, while hasToRead is set and the car is connected with data, reads the
 * status log and then the track log on each pass. All state is static, so the flags steer
 * whichever instance is running.
 */
public class FileTransfer extends IntentService {
    /**
     * This boolean is true when the service is running, and false when we need to close it.
     */
    public static boolean shouldRun = true;

    /**
     * This value indicates if the file transfer service must read the logs from the car.
     */
    @Keep
    public static boolean hasToRead = false;

    /**
     * This value stores the last file name that the service has retrieved.
     */
    public static String lastFileName = "";

    /**
     * When the service starts to read a file, it calls this Listener.
     */
    public static OnFileTransferStarted onFileTransferStarted;

    /**
     * When the service finishes to read a file, it calls this Listener.
     */
    public static OnFileTransferComplete onFileTransferComplete;

    /**
     * This integer indicates the amount of milliseconds that the service waits between
     * each iteration.
     */
    public static long delay = 1000;

    /**
     * This is the constructor of the class. Should never be called by the user!
     */
    public FileTransfer() {
        super("FileTransfer");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Utils.wait(this, 10000);

        // shouldRun is never set back to true here, so once it is cleared, a later start of this
        // service leaves right after the initial wait.
        while(shouldRun) {
            if (hasToRead) {
                if (OtcBle.getInstance().isConnected() && OtcBle.getInstance().carStatus.hasAnyData) {
                    try {
                        // A new Transfer is made on each pass, so the indices and filesToSend
                        // start over each time. An exception in either transfer is only logged,
                        // and the loop goes on at the next pass.
                        Transfer t = new Transfer(this);
                        t.statusLogTransfer();
                        t.trackLogTransfer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // delay is read on every pass, so a change takes effect at the next wait.
            Utils.wait(this, delay);
        }
    }

    /**
     * To export the Track and Status log from the car you have to use this class. Use them just
     * as this:
     *
     * <p></p>
     * statusLogTransfer();<br>
     * trackLogTransfer();<br>
     * <p></p>
     *
     * If you are looking for the documentation please refer to the method section.
     *
     * @see Transfer#statusLogTransfer
     * @see Transfer#trackLogTransfer
     */
    public static class Transfer {

        private Context context;
        /**
         * Stays -1 until trackLogTransfer copies TracklogStart and TracklogEnd from the car
         * status.
         */
        private int startIndex = -1;
        private int endIndex = -1;
        public int filesToSend = 0;

        public Transfer(Context context) {
            this.context = context;
        }

        //   --------------------------------------------------- Track log --------------------------------------------------

        private void sendTracklogFiles() {
            // Walks a ring of 0x80 blocks from startIndex up to, but not including, endIndex,
            // wrapping 0x80 back to 0. Example: start 0x7E and end 2 visit 0x7E, 0x7F, 0 and 1.
            while (startIndex != endIndex) {
                if (startIndex >= 0x80) {
                    startIndex = 0;
                }

                if (onFileTransferStarted != null)
                    onFileTransferStarted.onStart();

                // A null block means the pointer read failed. The walk then ends without
                // advancing, and trackLogTransfer requests NOP afterwards.
                byte[] block = readLogBlock(startIndex, OtcBle.getInstance().getAddress("TRACKLOG_PTR"));

                if (block == null) {
                    return;
                } else if (block.length > 0) {
                    lastFileName = "";
                    String filename = saveFile(block, "route");
                    filesToSend++;

                    if (onFileTransferComplete != null)
                        if (onFileTransferComplete.onComplete(filename, startIndex, OnFileTransferComplete.FileType.Tracklog)) {

                            if (block.length == 23) {
                                return;
                            }
                        } else {
                            return;
                        }
                } else {
                    // An empty read saves no file. It writes the next index to TRACKLOG_00 and
                    // moves on.
                    writeTrackTag((byte) (startIndex + 1));
                }

                startIndex++;
            }
        }

        /**
         * Build a 23 bytes packet that describes a log block which could not be read.
         *
         * @param block the block number
         * @param data  the 8 bytes of the block pointers
         * @param type  the type of log (1 or 3, depending on the pointer address)
         *
         * @return a 23 byte array
         */
        private byte[] buildPacket(int block, byte[] data, int type) {
            // Layout: [0] type, [1] block+1, [2] 1 if the 24-bit start pointer is 0 and 0
            // otherwise, [3..10] the raw 8 pointer bytes, [11..18] the serial number, [19..22]
            // epoch seconds. The serial number must give at least 8 bytes, or arraycopy throws.
            byte[] result = new byte[23];

            int startPointer = Utils.tripleByteToInt(data[2], data[1], data[0]);
            result[0] = (byte) type;
            result[1] = (byte) (block + 1);
            result[2] = (byte) (startPointer == 0 ? 1 : 0);

            // Epoch seconds truncated to int.
            int time = (int) (System.currentTimeMillis() / 1000);

            System.arraycopy(data, 0, result, 3, 8);
            System.arraycopy(Utils.stringToByte(OtcBle.getInstance().serialNumber), 0, result, 11, 8);
            System.arraycopy(Utils.intToDword(time), 0, result, 19, 4);

            return result;
        }

        /**
         * Writes the given value to the TRACKLOG_00 tag.
         *
         * @param val the byte to set
         */
        private void writeTrackTag(byte val) {
            OtcBle.getInstance().writeTag("TRACKLOG_00", val, false);
        }

        /**
         * Store the log data into a file, using the context of the application and some selected
         * prefix.
         *
         * @param buffer the data to store
         * @param prefix the prefix for the file
         *
         * @return the file name where the data is stored
         */
        private String saveFile(byte[] buffer, String prefix) {
            try {
                String filename = prefix + System.currentTimeMillis() + ".log";

                if (prefix.equals("route"))
                    lastFileName = filename;

                // MODE_PRIVATE replaces an existing file, so two saves with the same prefix in the
                // same millisecond keep only the second.
                try (FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    outputStream.write(buffer);
                }

                return filename;
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the empty name still reaches the listener, and the file is still
                // counted in filesToSend.
                return "";
            }
        }

        /**
         * Reads 8 bytes from the car and retrieves the start/stop of the log block. After
         * that tries to read the block from the start to the stop.
         *
         * @param block        the number of the block
         * @param pointerTable the address of the block pointers
         *
         * @return the byte array with the log block
         */
        private byte[] readLogBlock(int block, int pointerTable) {
            // Read the block pointers
            byte[] result = OtcBle.getInstance().readLong(1, pointerTable + (block * 8), 8, false);

            if (result == null || result.length != 8)
                return null;

            int start = Utils.tripleByteToInt(result[2], result[1], result[0]);
            int end = Utils.tripleByteToInt(result[6], result[5], result[4]);

            // An all-ones start or end, a zero start, a non-positive length or a length over
            // 0x800000 gives the 23-byte packet instead of data. Example: start 0x001000 and end
            // 0x001400 read 0x400 = 1024 bytes.
            if (start == 0xFFFFFF || end == 0xFFFFFF || start == 0) {
                Utils.errorLog("FileTransfer", "Inici: 0x" + Integer.toHexString(start) + " fi: 0x" + Integer.toHexString(end));
                // Type 1 when the table is at 0x010800, and 3 otherwise.
                return buildPacket(block, result, pointerTable == 0x010800 ? 1 : 3);
            }

            int length = end - start;

            if (length <= 0) {
                Utils.errorLog("FileTransfer", "Longitud 0 bytes");
                return buildPacket(block, result, pointerTable == 0x010800 ? 1 : 3);
            }

            if (length > 0x800000) {
                Utils.errorLog("FileTransfer", "Longitud " + length + " bytes");
                return buildPacket(block, result, pointerTable == 0x010800 ? 1 : 3);
            }

            // Read block
            return OtcBle.getInstance().readLong(2, start, length, false);
        }

        /**
         * Thats the method that you have to call to retrieve the track log of the car. It needs
         * the TRACKLOG permission and stores every block into a file.
         */
        public void trackLogTransfer() {
            CarStatus carStatus = OtcBle.getInstance().carStatus;

            if (!carStatus.contains("KL15") || !carStatus.contains("TracklogStart") ||
                    !carStatus.contains("TracklogEnd")) {
                return;
            }

            Byte start = carStatus.getByteVar("TracklogStart");
            Byte end = carStatus.getByteVar("TracklogEnd");

            if (start == null || end == null) {
                // A missing index requests NOP and gives up until the next pass.
                OtcBle.getInstance().requestPermission(ControlState.NOP);
                return;
            }

            startIndex = start;
            endIndex = end;

            // Nothing is read when both indices match or for the pair start 0 and end 127. Once
            // permission is granted, NOP is requested after the walk, however it ended.
            if (startIndex != endIndex && !(endIndex == 127 && startIndex == 0)) {
                Utils.errorLog("FileTransfer", "Requesting Tracklog...");

                if (OtcBle.getInstance().checkPermission(ControlState.TRACKLOG)) {
                    Utils.errorLog("FileTransfer", "Tracklog accepted!");

                    sendTracklogFiles();
                    OtcBle.getInstance().requestPermission(ControlState.NOP);
                } else {
                    Utils.errorLog("FileTransfer", "Tracklog denied!");
                }
            }
        }


        //   ---------------------------------------------------- Status log -------------------------------------------------

        /**
         * Thats the method that you have to call to retrieve the status log of the car. It needs
         * the STATUSLOG permission and stores every block into a file.
         */
        public void statusLogTransfer() {
            CarStatus carStatus = OtcBle.getInstance().carStatus;

            if (!carStatus.contains("KL15") || !carStatus.contains("StatuslogStart") ||
                    !carStatus.contains("StatuslogEnd"))
                return;

            Byte startByte = carStatus.getByteVar("StatuslogStart");
            Byte endByte = carStatus.getByteVar("StatuslogEnd");

            if (startByte == null || endByte == null)
                return;


            int start = startByte;
            int end = endByte;


            // A negative index skips the read. Unlike the track walk, the returns inside the
            // listener branch leave without requesting NOP. Only a null block or a finished walk
            // requests it.
            if (start != end && start >= 0 && end >= 0 && !(end == 127 && start == 0)) {
                Utils.errorLog("FileTransfer", "Requesting Statuslog...");

                Utils.errorLog("FileTransfer", String.format(Locale.US, "%d of %d", start, end));

                if (OtcBle.getInstance().checkPermission(ControlState.STATUSLOG)) {
                    Utils.errorLog("FileTransfer", "Statuslog accepted!");

                    while (start != end) {
                        // Wraps only at exactly 0x80, the same ring size as the track log.
                        if (start == 0x80) {
                            start = 0;
                        }

                        if (onFileTransferStarted != null)
                            onFileTransferStarted.onStart();

                        byte[] block = readLogBlock(start, OtcBle.getInstance().getAddress("statlog_PTR"));

                        if (block == null) {
                            OtcBle.getInstance().requestPermission(ControlState.NOP);
                            return;
                        } else if (block.length > 0) {
                            String filename = saveFile(block, "status");
                            filesToSend++;

                            if (onFileTransferComplete != null)
                                if (onFileTransferComplete.onComplete(filename, start, OnFileTransferComplete.FileType.Statuslog)) {

                                    if (block.length == 23) {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                        } else {
                            // An empty read saves no file. It writes the next index to statlog_00.
                            OtcBle.getInstance().writeTag("statlog_00", (byte) (start + 1), false);
                        }

                        start++;
                    }

                    OtcBle.getInstance().requestPermission(ControlState.NOP);
                } else {
                    Utils.errorLog("FileTransfer", "Statuslog denied!");
                }
            }
        }
    }
}
