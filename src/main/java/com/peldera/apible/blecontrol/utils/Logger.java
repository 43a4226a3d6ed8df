/*
 * Appends timestamped, device-tagged lines to a text file in the app's external files directory,
 * caps it at a fixed number of lines, and reads the whole log back as one string. Every static
 * method is synchronized on the class, so one write's read-and-rewrite of the file cannot
 * interleave with another call. A counter of lines logged since the last clear lets callers check
 * whether anything new arrived.
 */
package com.peldera.apible.blecontrol.utils;

import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.peldera.apible.OtcBle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@Keep
public class Logger {
    private static final String FILENAME = "tmp_log.txt";
    private static final int MAX_LINES = 1000;
    private static String s_currentFile;
    private static int s_addedLines = 0;

    public synchronized static void log(@NonNull String tag, @NonNull String message) {
        // Initialize s_currentFile
        if (s_currentFile == null) {
            // The path comes from the context held by the OtcBle singleton; a failed createNewFile
            // only prints the stack trace.
            File file = new File(OtcBle.getInstance().getContext().getExternalFilesDir(null), FILENAME);
            s_currentFile = file.getAbsolutePath();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        try {
            // Each line reads [timestamp manufacturer device Android release] tag: message, with
            // the timestamp to the millisecond.
            writeLine(String.format(Locale.US, "[%s %s %s Android %s] %s: %s", sdf.format(date), Build.MANUFACTURER, Build.DEVICE, Build.VERSION.RELEASE, tag, message));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Counts the call even when the write failed.
        s_addedLines++;
    }

    private synchronized static ArrayList<String> getLines() throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(s_currentFile))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private synchronized static void writeLine(String line) throws IOException {
        // The whole file is reread and rewritten for every line; at exactly MAX_LINES the oldest
        // line is dropped first, so a full file stays at 1000 lines.
        ArrayList<String> lines = getLines();
        if (lines.size() == MAX_LINES) {
            lines.remove(0);
        }
        lines.add(line);

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(s_currentFile))) {
            for (String l : lines) {
                writer.write(l);
                writer.newLine();
            }
        }
    }

    public synchronized static String getLog() {
        // Nothing has been logged yet, so there is no file to read.
        if (s_currentFile == null)
            return "";
        try {
            // Lines are joined with \n and no trailing newline; a read failure yields an empty
            // string.
            return Stream.of(getLines()).collect(Collectors.joining("\n"));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public synchronized static int getAddedLines() {
        return s_addedLines;
    }

    public synchronized static void clearAddedLines() {
        s_addedLines = 0;
    }
}
