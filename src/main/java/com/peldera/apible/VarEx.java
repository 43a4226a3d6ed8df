package com.peldera.apible;

import androidx.annotation.Keep;

import com.peldera.apible.blecontrol.interfaces.OnCharacteristicRead;
import com.peldera.apible.blecontrol.interfaces.OnCharacteristicWrite;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

/* Runs queued VarEx commands (memory or external reads and writes) over BLE, one at a time,
through a timer-driven state machine: sleeping, writing, waiting for responses and reading. */
@Keep
public class VarEx {


    /**
     * Single shared instance, created lazily by getInstance().
     */
    private static VarEx instance;
    private byte idTrama;
    private byte idVarEx;
    private ArrayBlockingQueue<VarExCommand> mCommandQueue;
    private VarExCommand mCmd;
    private Timer mTimer;
    private VarExState mState = VarExState.Sleep;

    private boolean write;
    private int address;
    private byte[] data;
    private int bytesToWrite;
    private int bytesToRead;
    private byte[] readRsp;
    private ArrayList<Byte> mInfo;
    private int cnt;
    private int mSleepTimer;

    /**
     * Queues a non-extern read whose address and length come from OtcBle3 for the given name. An
     * interrupted enqueue is only printed, so the read callback never fires.
     */
    public static void createVarExInternalRead(String address, OnCharacteristicRead read) {
        VarExCommand cmd = new VarExCommand();
        cmd.address = OtcBle3.getInstance().getAddress(address);
        cmd.length = OtcBle3.getInstance().getLength(address);
        cmd.write = false;
        cmd.extern = false;
        cmd.onRead = read;

        cmd.bake();
        try {
            VarEx.getInstance().addVarExCommand(cmd);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static VarEx getInstance() {
        if (instance == null)
            instance = new VarEx();

        return instance;
    }

    private VarEx() {
        // Holds at most 50 pending commands; put() in addVarExCommand blocks while the queue is
        // full.
        mCommandQueue = new ArrayBlockingQueue<>(50, true);
        reset();
        createTimer();
    }

    /**
     * Each 100 ms tick advances the state machine by at most one step. Every BLE call parks the
     * machine in Wait before it starts, so its callback, whichever thread runs it, picks the next
     * state; a failed call repeats the same state.
     */
    private void createTimer(){
        // We're creating a timer that will be used to run a task every 100ms
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Exceptions are swallowed here because an uncaught exception would end the
                // Timer's thread and cancel its task.
                try {
                    //Log the current state on every tick.
                    Utils.errorLog("VarEx3",mState.name());
                    switch (mState) {
                        case Sleep:
                            //if there are commands in Queue We process them directly, if not we count idle ticks and stop the timer after 20 of them
                            if (mCommandQueue.size() > 0){
                                mSleepTimer = 0;
                                VarExCommand cmd = mCommandQueue.poll();
                                write = cmd.write;
                                address = cmd.address;
                                mCmd = cmd;
                                // A write sends its whole frame and then counts down 8 response
                                // bytes. A read sends the 8-byte request frame and counts down the
                                // requested length plus the leading command byte and checksum.
                                if (write) {
                                    bytesToWrite = cmd.frame.length;
                                    bytesToRead = 8;
                                } else {
                                    bytesToRead = cmd.length + 2;
                                    bytesToWrite = 8;
                                }
                                mState = VarExState.Write;
                                // A fresh buffer per command, so bytes from the previous command
                                // never leak in.
                                mInfo = new ArrayList<>();
                                data = cmd.frame;
                            } else {
                                mSleepTimer++;
                                if (mSleepTimer >= 20)
                                    deleteTimer();
                            }
                            break;
                        case Wait:
                            //if the device got disconnected, lets reset
                            if (!OtcBle3.getInstance().isConnected())
                                VarEx.getInstance().reset();
                            break;
                        case Write:
                            //Send the next chunk (at most 16 bytes) of the command frame
                            final int bytesWritten = bytesToWrite < 16 ? bytesToWrite : 16;

                            // Packet layout: [0] frame id, [1] zero, [2] chunk length, [3..18]
                            // chunk, [19] low byte of the signed-byte sum of the whole frame
                            // rather than just the chunk.
                            byte[] stack = new byte[20];
                            stack[0] = idTrama;
                            stack[1] = 0;
                            stack[2] = (byte) bytesWritten;
                            System.arraycopy(data, data.length - bytesToWrite, stack, 3, bytesWritten);

                            int sum = 0;
                            for (byte b : data)
                                sum += b;
                            stack[19] = (byte) (sum & 0xFF);

                            mState = VarExState.Wait;
                            OtcBle3.getInstance().writeCharacteristicCrypt(UUID.fromString("0110676e-6972-6565-6e69-676e4543544f"), stack, success -> {
                                if (success) {
                                    mState = VarExState.WriteRsp;
                                    bytesToWrite -= bytesWritten;
                                } else {
                                    mState = VarExState.Write;
                                }
                            });
                            break;
                        case WriteRsp:
                            //Read the response from the device
                            mState = VarExState.Wait;
                            OtcBle3.getInstance().readCharacteristicCrypt(UUID.fromString("0310676e-6972-6565-6e69-676e4543544f"), value -> {
                                // The reply must echo the current frame id. The id is then bumped
                                // so each chunk carries a new one.
                                if (value != null && idTrama == value[0]) {
                                    idTrama++;
                                    //We check if this was the end or not.
                                    if (bytesToWrite > 0)
                                        mState = VarExState.Write;
                                    else
                                        mState = VarExState.Read;
                                } else
                                    mState = VarExState.WriteRsp;
                            });
                            break;
                        case Read:
                            //Requesting a read for either memory or an external sensor
                            mState = VarExState.Wait;
                            OtcBle3.getInstance().readCharacteristicCrypt(UUID.fromString("0510676e-6972-6565-6e69-676e4543544f"), value -> {
                                // check if the response is correct and correspond to the last packet ID number
                                int packetId;
                                // The expected packet id is idVarEx + 1, skipping 0. For example,
                                // idVarEx 0xFF (-1) gives 0, which becomes 1. Both sides are
                                // compared as unsigned bytes.
                                if ((packetId = (idVarEx + 1)) == 0)
                                    packetId = 1;
                                if (value != null && (packetId & 0xFF) == (value[0] & 0xFF)) {
                                    readRsp = value;
                                    // Byte 2 holds this packet's payload length, and the payload
                                    // starts at offset 3.
                                    bytesToRead -= readRsp[2];
                                    Utils.errorLog("VarEx", String.format(Locale.US, "Remaining bytes: %d", bytesToRead));
                                    byte[] trama = new byte[readRsp[2]];
                                    System.arraycopy(value, 3, trama, 0, readRsp[2]);

                                    for (byte b : trama)
                                        mInfo.add(b);

                                    // The acknowledgement is the received packet echoed back with
                                    // bytes 1 and 2 zeroed.
                                    readRsp[1] = readRsp[2] = 0;

                                    mState = VarExState.ReadRsp;
                                } else
                                    mState = VarExState.Read;
                            });
                            break;
                        case ReadRsp:
                            //If the read was ok we need also to do some cleaning, answering to the device filling it with zero values.
                            mState = VarExState.Wait;
                            OtcBle3.getInstance().writeCharacteristicCrypt(UUID.fromString("0710676e-6972-6565-6e69-676e4543544f"), readRsp, success -> {
                                if (success) {
                                    idVarEx++;
                                    if (bytesToRead > 0) {
                                        mState = VarExState.Read;
                                    } else {
                                        mState = VarExState.Sleep;
                                        // The first and last collected bytes are stripped. For
                                        // example, 10 collected bytes yield indexes 1 to 8 as an
                                        // 8-byte result.
                                        byte[] data = new byte[mInfo.size() - 2];

                                        try {
                                            for (int i = 1; i < mInfo.size() - 1; i++) {
                                                data[i - 1] = mInfo.get(i);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // A write reports only true; its collected response bytes
                                        // are not passed on.
                                        if (mCmd.write)
                                            mCmd.onWrite.onWrite(true);
                                        else
                                            mCmd.onRead.onRead(data);
                                    }
                                } else {
                                    mState = VarExState.ReadRsp;
                                }
                            });
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }, 0, 100);
    }

    /**
     * If there are no commands in the queue, delete the timer
     */
    private synchronized void deleteTimer(){
        // Synchronized with addVarExCommand. A command queued at the same moment either finds the
        // queue non-empty here or sees a null timer and recreates it.
        mSleepTimer = 0;

        if (mCommandQueue.size() == 0) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * The ids restart so the first expected read packet id is 1. Cleared commands get no callback.
     */
    public void reset() {
        idTrama = 1;
        idVarEx = 0;
        mState = VarExState.Sleep;
        mCommandQueue.clear();
    }

    public synchronized void addVarExCommand(VarExCommand cmd) throws InterruptedException {
        mCommandQueue.put(cmd);
        if (mTimer == null)
            createTimer();
    }

    public enum VarExState {
        Sleep, Wait, Write, WriteRsp, Read, ReadRsp
    }

    public static class VarExCommand {
        public OnCharacteristicWrite onWrite;
        public OnCharacteristicRead onRead;
        public int address;
        public byte[] payload;
        public boolean write;
        public boolean extern;
        public int length;
        private byte[] frame;

        /**
         * Write frame layout: opcode 0x03, or 0x04 if extern, then a 3-byte address, a 3-byte
         * payload length, the payload, and a checksum byte, for 8 + payload length bytes in total.
         * The checksum is computed while the last byte is still zero.
         */
        public void bake() {
            if (write) {
                int checksum = 0;
                frame = new byte[8 + payload.length];
                frame[0] = extern ? (byte) 0x04 : (byte) 0x03;
                System.arraycopy(Utils.intToTripleByte(address), 0, frame, 1, 3);
                System.arraycopy(Utils.intToTripleByte(payload.length), 0, frame, 4, 3);
                System.arraycopy(payload, 0, frame, 7, payload.length);

                checksum = Utils.computeChecksum(frame);

                frame[frame.length - 1] = (byte) (checksum & 0xFF);
            } else {
                // Read frame layout: opcode 0x01, or 0x02 if extern, then a 3-byte address, a
                // 3-byte length and a checksum at index 7.
                frame = new byte[8];
                frame[0] = extern ? (byte) 0x02 : (byte) 0x01;
                System.arraycopy(Utils.intToTripleByte(address), 0, frame, 1, 3);
                System.arraycopy(Utils.intToTripleByte(length), 0, frame, 4, 3);
                frame[7] = (byte) (Utils.computeChecksum(frame) & 0xFF);
            }
        }

    }
}
