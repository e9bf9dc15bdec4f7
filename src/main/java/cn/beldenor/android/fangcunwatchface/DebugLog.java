/*
 * Routes tagged messages to logcat and can also append them to a text file on external storage,
 * with one file per day. Both outputs stay off until logEnabled is set. debug() is the public
 * entry and passes level 'd' to logWithLevel(). Each file write runs on a new thread, so the
 * caller never waits on disk I/O.
 */
package cn.beldenor.android.fangcunwatchface;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugLog {
    public static Boolean logEnabled = false;
    public static Boolean fileLogEnabled = false;
    public static String logDir = "/fangcun/log/";
    private static String logFileName = "Log.txt";
    private static int sequence = 0;

    /**
     * Level filter: 'v' lets every level reach its own logcat call. 'e', 'w' or 'd' admit only
     * their own level, and 'd' also admits 'i'. Anything not admitted goes to Log.v instead of
     * being dropped.
     */
    private static char logLevel = 'v';
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_");

    public static void debug(String tag, String msg) {
        logWithLevel(tag, msg, 'd');
    }

    private static void logWithLevel(String tag, String msg, char level) {
        if (logEnabled) {
            if ('e' == level && ('e' == logLevel || 'v' == logLevel)) {
                Log.e(tag, msg);
            } else if ('w' == level && ('w' == logLevel || 'v' == logLevel)) {
                Log.w(tag, msg);
            } else if ('d' == level && ('d' == logLevel || 'v' == logLevel)) {
                Log.d(tag, msg);
            } else if ('i' == level && ('d' == logLevel || 'v' == logLevel)) {
                Log.i(tag, msg);
            } else {
                Log.v(tag, msg);
            }

            // File output needs both flags, because this check sits inside the logEnabled block.
            // The file line records the requested level even when logcat fell back to Log.v.
            if (fileLogEnabled) {
                appendToFile(String.valueOf(level), tag, msg);
            }
        }
    }


    // Appends one line to a per-day log file on external storage
    private static void appendToFile(final String level, final String tag,
                                     final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String content;
                File file;
                Date now = new Date();
                String nowDate, timePrefix;
                // The formats are shared by every message's thread.
                synchronized (DebugLog.class) {
                    nowDate = fileNameFormat.format(now);
                    timePrefix = timestampFormat.format(now);
                }
                content = timePrefix + "    " + level + "    " + tag + "    " + msg;
                // The path is the external storage directory plus logDir. The file is named like
                // yyyyMMdd_Log.txt, so a new file starts each day. Fields in a line are separated
                // by four spaces.
                file = new File(Environment.getExternalStorageDirectory() + logDir,
                        nowDate + logFileName);
                try {
                    if (!file.exists()) {
                        // mkdirs() creates any missing log folders before the file is made. The
                        // append-mode writer below then adds one line per message.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    FileWriter writer = new FileWriter(file, true);
                    BufferedWriter bWriter = new BufferedWriter(writer);
                    try {
                        bWriter.write(content);
                        bWriter.newLine();
                    } finally {
                        bWriter.close();
                    }
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


}
