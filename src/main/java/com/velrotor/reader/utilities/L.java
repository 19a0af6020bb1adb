/*
 * Wraps android.util.Log and mirrors each line into a file in the app's external files directory.
 * The first write in a process renames the old file out of the way. Each write after that opens
 * the file in append mode, writes one timestamped line and an optional stack trace, and closes it
 * again. File writing is synchronized and skipped silently when there is no context or no external
 * storage.
 */
package com.velrotor.reader.utilities;

import android.util.Log;

import com.velrotor.reader.Application;

import com.velrotor.reader.utilities.image.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger. Debug, verbose and info lines are written only while logging is on (isLog());
 * warnings and errors always. While logging is on, lines are also appended to current.log in the
 * external files directory; the previous run's file is kept as previous.log.
 */
public final class L {

    /**
     * Turns on debug logging for the rest of the process.
     */
    public static boolean debug = false;

    private static final String CURRENT_LOG = "current.log";
    private static final String PREVIOUS_LOG = "previous.log";
    /**
     * Process-wide flag, so the old file is moved aside at most once per process, on the first
     * write.
     */
    private static boolean sLogFileRotated = false;

    private L() {
    }

    /**
     * Checked on every call, so setting debug takes effect from the next log line.
     */
    public static boolean isLog() {
        return debug || Application.isDebug();
    }

    public static void v(String tag, String msg) {
        if (isLog()) {
            Log.v(tag, msg);
            toFile("V", tag, msg, null);
        }
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isLog()) {
            Log.d(tag, msg, tr);
            toFile("D", tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (isLog()) {
            Log.i(tag, msg);
            toFile("I", tag, msg, null);
        }
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    /**
     * Warnings reach logcat always, but toFile checks isLog again, so the file gets them only
     * while logging is on.
     */
    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        toFile("W", tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        toFile("E", tag, msg, tr);
    }

    /**
     * Reports a non-fatal exception; it is logged as an error.
     */
    public static void ga(Throwable tr) {
        // String.valueOf turns a null exception message into the text "null".
        e("ga", String.valueOf(tr.getMessage()), tr);
    }

    /**
     * synchronized keeps lines from different threads from interleaving and makes the rotation run
     * once.
     */
    private static synchronized void toFile(String level, String tag, String msg, Throwable tr) {
        // The app context can be null early in start-up, before it is set; such lines reach logcat
        // only.
        if (!isLog() || Application.getAppContext() == null) {
            return;
        }
        // Null when external storage is unavailable.
        File dir = Application.getAppContext().getExternalFilesDir(null);
        if (dir == null) {
            return;
        }
        File current = new File(dir, CURRENT_LOG);
        // The flag is set before the rename, so a failed rename is not tried again and the run
        // appends to the existing file.
        if (!sLogFileRotated) {
            sLogFileRotated = true;
            File previous = new File(dir, PREVIOUS_LOG);
            // The old previous.log must be gone before the rename; if it cannot be deleted,
            // current.log is kept and this run appends to it.
            if (current.exists() && (!previous.exists() || previous.delete())) {
                current.renameTo(previous);
            }
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(current, true);
            // Locale.US keeps the timestamp digits and format the same on every device locale.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            if (tr != null) {
                writer.write(Log.getStackTraceString(tr) + "\n");
            }
        } catch (IOException e) {
            // Uses Log directly, not L.w, because L.w would call toFile again.
            Log.w("L", "Unable to write the log file", e);
        } finally {
            Utils.closeQuietly(writer);
        }
    }
}
