/*
 * Static helpers for the BLE layer: big-endian conversion between ints and 2, 3 or 4 bytes, hex
 * formatting and parsing, a 24-bit bit rotation and its inverse, assembly of checksummed command
 * frames, asset and file reading, main-thread dispatch, and Android process and service checks.
 * decrypt reads the static OtcBle.usesCrypt flag and showToast takes its context from
 * OtcBle.getInstance(), so both depend on that singleton's state. The byte helpers feed each
 * other: displaceBytes and restoreBytes rely on intToTripleByte dropping bits above 24, and
 * createVarExWrite builds on intToTripleByte and computeChecksum.
 */
package com.peldera.apible;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Utils {
    private static String byteToHex(final byte b) {
        final char hexArray[] = "0123456789ABCDEF".toCharArray();
        // Masking turns the signed byte into 0..255, so -1 becomes 255 and prints as "FF".
        int v = b & 0xFF;
        char[] hexChars = new char[2];
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        return new String(hexChars);
    }

    public static void runOnUiThread(Runnable r) {
        // On the main thread the runnable runs at once and its exceptions propagate to the caller;
        // from any other thread it is posted to the main looper and its exceptions are only
        // printed.
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    r.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            r.run();
        }
    }

    public static byte[] intToTripleByte(int id)
    {
        byte[] result = new byte[3];
        // Keeps only the low 24 bits in big-endian order: 0x123456 gives {0x12, 0x34, 0x56}, while
        // 0x01000000 gives {0, 0, 0}.
        result[0] = (byte) ((id>>16) & 0xFF);
        result[1] = (byte) ((id>>8) & 0xFF);
        result[2] = (byte) (id & 0xFF);
        return result;
    }

    public static byte[] intToDword(int id)
    {
        byte[] result = new byte[4];
        result[0] = (byte) ((id>>24) & 0xFF);
        result[1] = (byte) ((id>>16) & 0xFF);
        result[2] = (byte) ((id>>8) & 0xFF);
        result[3] = (byte) (id & 0xFF);
        return result;
    }

    public static byte[] intToWord(int id) {
        byte[] result = new byte[2];
        result[0] = (byte) ((id>>8) & 0xFF);
        result[1] = (byte) (id & 0xFF);
        return result;
    }

    public static int computeChecksum(byte[] data)
    {
        assert data != null;
        int sum = 0;
        for (byte a : data) {
            // Sums unsigned byte values without truncating, so {0xFF, 0x02} gives 257; callers
            // mask the result themselves.
            sum += (a & 0xFF);
        }
        return sum;
    }

    public static int tripleByteToInt(byte c1, byte c2, byte c3) {
        // Inverse of intToTripleByte; the result always lies in 0..0xFFFFFF.
        return ((c1 & 0xFF) << 16) | ((c2 & 0xFF) << 8) | ((c3 & 0xFF));
    }

    public static int dwordToInt(byte c1, byte c2, byte c3, byte c4) {
        // A set high bit in c1 yields a negative int.
        return ((c1 & 0xFF) << 24) | ((c2 & 0xFF) << 16) | ((c3 & 0xFF) << 8) | (c4 & 0xFF);
    }

    public static int wordToInt(byte c1, byte c2) {
        return ((c1 & 0xFF) << 8) | ((c2 & 0xFF));
    }

    public static ArrayList<Boolean> bitList(int var) {
        ArrayList<Boolean> returnList = new ArrayList<>();
        // Only the low 8 bits are read; index 0 is the least significant bit, so 5 gives true,
        // false, true, then five false values.
        for (int i = 0; i < 8; i++) {
            returnList.add(((var >> i) & 1) == 1);
        }
        return returnList;
    }

    public static void showToast(String s) {
        // Goes through runOnUiThread so the Toast is created on the main thread.
        runOnUiThread(() -> Toast.makeText(OtcBle.getInstance().getContext(), s, Toast.LENGTH_SHORT).show());
    }

    public static byte[] listToArray(ArrayList<Byte> inputList) {
        return listToArray(inputList, inputList.size());
    }

    public static byte[] listToArray(ArrayList<Byte> inputList, int size) {
        // The size must not exceed the list size, or get throws; a null element throws when
        // unboxed.
        byte[] outputArray = new byte[size];
        for (int i = 0; i < size; i++) {
            outputArray[i] = inputList.get(i);
        }
        return outputArray;
    }

    public static void errorLog(String source, String message) {
        // String.valueOf makes a null message log as "null" instead of failing.
        Log.e(source, String.valueOf(message));
    }

    public static void errorLog(String source, String message, Exception error) {
        Log.e(source, String.valueOf(message), error);
    }

    public static boolean appInBackground(Context context) {
        // Reports background unless some process with foreground importance lists this package; if
        // the ActivityManager or its process list is unavailable, the method returns false
        // instead.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses == null)
            return false;
        try {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            errorLog("OtcBle:Utils", "Cannot check if background.", e);
        }
        return isInBackground;
    }

    // Rotates the 24-bit value right by 3 bits.
    public static byte[] displaceBytes(byte[] data) {
        // Example: {0x00, 0x00, 0x09} keeps low bits 1, shifts 9 down to 1, puts the 1 at bit 21
        // and gives {0x20, 0x00, 0x01}. Only the first three bytes are read.
        int lowBits = data[2] & 7;
        int value = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF));
        value = (value >> 3) | (lowBits << 21);
        return intToTripleByte(value);
    }

    // Rotates the 24-bit value left by 3 bits, undoing displaceBytes.
    public static byte[] restoreBytes(byte[] data) {
        int highBits = (data[0] & 0xFF) >> 5;
        int value = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF));
        // Continuing the example, 0x200001 shifted left gives 0x1000008, the high bits add 1, and
        // intToTripleByte drops bit 24, so {0x00, 0x00, 0x09} returns.
        value = (value << 3) | highBits;
        return intToTripleByte(value);
    }

    public static byte[] encrypt(byte[] outBytes) {
        byte[] normalPart = new byte[16];
        // The input needs at least 20 bytes: the first 16 and bytes 16 to 19 go through
        // Crypt.encrypt separately, and anything past byte 20 is dropped.
        System.arraycopy(outBytes, 0, normalPart, 0, 16);
        byte[] normalOutBytes = Crypt.encrypt(normalPart);

        byte[] remainingPart = new byte[4];
        System.arraycopy(outBytes, 16, remainingPart, 0, 4);

        byte[] encryptedOutBytes = Crypt.encrypt(remainingPart);
        byte[] concat = new byte[20];
        System.arraycopy(normalOutBytes, 0, concat, 0, 16);
        System.arraycopy(encryptedOutBytes, 0, concat, 16, 4);
        return concat;
    }

    public static byte[] decrypt(byte[] data) {
        try {
            // When the flag is set, the array is changed in place and returned: bytes 3 to 18 are
            // replaced by their decryption, then bytes 0 to 2 are rotated back by restoreBytes.
            // Any exception returns the array with whatever steps had finished.
            if (OtcBle.usesCrypt) {
                byte[] unsignedData = new byte[16];
                System.arraycopy(data, 3, unsignedData, 0, 16);
                byte[] decryptedUnsigned = Crypt.decrypt(unsignedData);
                System.arraycopy(decryptedUnsigned, 0, data, 3, 16);
                System.arraycopy(restoreBytes(data), 0, data, 0, 3);
            }
        } catch (Exception e) {
        }
        return data;
    }

    private static List<String> readLines(BufferedReader reader) throws IOException {
        List<String> ret = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            ret.add(line);
        }
        return ret;
    }

    public static ArrayList<String[]> readCSV(String fileLocation, Context context, String delimiter) {
        // The asset is opened through the AssetManager and the reader is closed by
        // try-with-resources.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileLocation)))) {
            ArrayList<String[]> returnCsvList = new ArrayList<>();
            for (String line : readLines(reader)) {
                // split treats the delimiter as a regular expression and drops trailing empty
                // fields, so rows can differ in length.
                returnCsvList.add(line.split(delimiter));
            }
            return returnCsvList;
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static String readAssetFile(String fileLocation, Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileLocation)))) {
            // Lines are joined with "\n", so the result has no trailing newline; an IOException
            // gives "".
            return Stream.of(readLines(reader)).collect(Collectors.joining("\n"));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String byteToString(byte[] bA, int offset, int length) {
        StringBuilder returnData = new StringBuilder();
        // Reads length bytes starting at offset as uppercase hex, two characters each, so {0x0A,
        // 0xFF} gives "0AFF".
        for (int a = offset; a < offset + length; a++) {
            returnData.append(byteToHex(bA[a]));
        }
        return returnData.toString();
    }

    public static String byteToString(byte[] bA, int length) {
        if (bA == null)
            return "";
        return byteToString(bA, 0, length);
    }

    public static String byteToString(byte[] bA) {
        if (bA == null)
            return "";
        return byteToString(bA, 0, bA.length);
    }

    public static byte[] stringToByte(String input) {
        if (input.length() % 2 != 0) {
            // Pads odd-length input with a leading zero, so "ABC" becomes "0ABC" and gives {0x0A,
            // 0xBC}; a non-hex character throws a NumberFormatException.
            input = "0" + input;
        }
        byte[] returnByte = new byte[input.length() / 2];
        for (int i = 0; i < returnByte.length; i++) {
            returnByte[i] = (byte) Integer.parseInt(input.substring(i * 2, i*2+2), 16);
        }
        return returnByte;
    }

    public static byte[] extractVarExCommand(byte[] buffer) {
        if (buffer == null)
            return null;
        byte[] data = new byte[16];
        // Takes the same bytes 3 to 18 that decrypt works on, so the buffer needs at least 19
        // bytes.
        System.arraycopy(buffer, 3, data,0, 16);
        return data;
    }

    public static void wait(Object monitor, long timeout) {
        // wait must be called while holding the monitor. The method returns on notify, on timeout
        // (0 means no limit), on a spurious wakeup or on an interrupt, which is swallowed.
        synchronized (monitor) {
            try {
                monitor.wait(timeout);
            } catch (Exception ignored) {}
        }
    }

    public static String getVarExError(int error) {
        switch (error) {
            case 1:
                return "Error receiving the command.";
            case 2:
                return "Unknown command";
            case 3:
                return "Command parameters out of range";
            case 4:
                return "Cannot process the command";
            // Any code other than 1 to 4, including 0, reads as no error.
            default:
                return "No error";
        }
    }

    public static byte[] createVarExWrite(byte command, byte[] payload, int address) {
        // Frame layout: command, 3-byte address, 3-byte payload length, payload, checksum byte, so
        // the total is the payload length plus 8.
        byte[] details = new byte[payload.length + 8];
        details[0] = command;
        System.arraycopy(intToTripleByte(address), 0, details, 1, 3);
        System.arraycopy(intToTripleByte(payload.length), 0, details, 4, 3);
        System.arraycopy(payload, 0, details, 7, payload.length);
        // The last byte is still 0 when the sum is taken. Example: command 0x01, address 0x10 and
        // payload {0x05} give 1 + 16 + 1 + 5 = 23, so the checksum byte is 0x17 in a 9-byte frame.
        details[details.length - 1] = (byte) (computeChecksum(details) & 0xFF);
        return details;
    }

    public static void makeAlert(Context context, String text, Runnable runnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        // The dialog cannot be dismissed by back or outside taps; only Ok closes it, running the
        // runnable.
        builder.setCancelable(false);
        builder.setMessage(text);
        builder.setPositiveButton(
                "Ok",
                (dialog, id) -> {
                    runnable.run();
                });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setLeft(0);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setRight(0);
    }

    public static void saveFileToExternal(String filename, byte[] data) {
        // Writes into the public Downloads directory and overwrites a file of the same name;
        // failures are only printed.
        File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(sdcard, filename);
        try {
            try(FileOutputStream os = new FileOutputStream(file)) {
                os.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] readAssetFile(Context context, String filename) {
        // The buffer is fixed at 505 bytes: longer assets are cut off, and shorter ones make
        // readFully throw an EOFException, which is rethrown unchecked.
        byte[] data = new byte[505];
        try (DataInputStream ds = new DataInputStream(context.getAssets().open(filename))) {
            ds.readFully(data);
        } catch (IOException e) {
            // sneakyThrow itself throws; the throw keyword only tells the compiler this path ends.
            throw sneakyThrow(e);
        }
        return data;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the checked exception needs no
        // throws clause.
        throw (T) thrown;
    }

    public static byte[] loadFile(String filename, Context context) {
        try (FileInputStream fis = context.openFileInput(filename)) {
            // The buffer is sized from the file's length on disk and filled by one read call; a
            // read of 0 bytes or fewer is logged, but the buffer is still returned.
            byte[] traceFile = new byte[(int) context.getFileStreamPath(filename).length()];
            if (fis.read(traceFile) <= 0)
                Utils.errorLog("ApiBle", "Cannot read the file properly.");
            return traceFile;
        } catch (IOException e) {
            Utils.errorLog("ApiBle", "Exception", e);
            // A missing or unreadable file gives null.
            return null;
        }
    }

    public static byte[] getDateTimeWithMillisUTC(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(millis);
        // Calendar months start at 0, hence the +1; the year is stored as an offset from 2000,
        // which is negative before 2000 and only fits a byte up to 127.
        byte year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
        byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) calendar.get(Calendar.MINUTE);
        byte second = (byte) calendar.get(Calendar.SECOND);
        // Byte order is day, month, year, hour, minute, second, all in UTC.
        return new byte[] { day, month, year, hour, minute, second };
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the class name against every running service reported by the ActivityManager.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    public static void startService(Class<?> serviceClass, Context context) {
        Intent serviceIntent = new Intent(context, serviceClass);
        context.startService(serviceIntent);
    }

    public static boolean tryStartService(Class<?> serviceClass, Context context) {
        try {
            // Returns false when the service is already running, when the app is in the
            // background, or when any step throws; true only after startService has returned.
            if (isServiceRunning(serviceClass, context))
                return false;
            if (appInBackground(context))
                return false;
            startService(serviceClass, context);
        } catch (Exception e) {e.printStackTrace(); return false;}
        return true;
    }

    public static byte[] reverse(byte[] a) {
        // Fills a new array, leaving the input unchanged.
        byte[] array = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            array[i] = a[a.length - i - 1];
        }
        return array;
    }

    @SuppressWarnings("unused")
    @Keep
    public static float calculateGps(byte[] data) {
        // Both values are little-endian 16-bit signed: data[1] and data[3] are not masked, so
        // their sign carries into the result. The whole part of c divided by 100 becomes the
        // degrees and the remainder the minutes, and partA counts ten-thousandths of a minute.
        int c = (data[1] << 8) + (data[0] & 0xFF);
        int partA = (data[3] << 8) + (data[2] & 0xFF);
        if (c == 32767) return 0;
        int aDegree = c / 100;
        int aMinutes = c % 100;
        double partB = Math.round(partA) / 10000.0;
        // The fractional part takes the sign of the degrees, or positive when the degrees are 0.
        // Example: c = 4630 and partA = 5000 give 46 + (0.5 + 30) / 60 = 46.5083.
        double returnALong = aDegree + (aDegree == 0 ? 1 : aDegree / Math.abs(aDegree)) * ((partB + Math.abs(aMinutes)) / 60);
        return (float) returnALong;
    }
}
