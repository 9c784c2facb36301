/*
 * Replacement of the snowdream android log API (not served by the reachable registries):
 * the members LoggerImpl and Logger call. Writes to android.util.Log when console output is on,
 * and appends each formatted line to the file that the FilePathGenerator names when file output is on.
 */
package com.github.snowdream.android.util;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Sends every d, i, w and e call to the synchronized log method, which does nothing when disabled
 * and uses the global tag for a null or empty tag. With console output on, it prints to
 * android.util.Log and adds the stack trace. With file output on and a generator set, it appends
 * one line to the file getPath names; the line comes from the formatter, or else joins level, tag
 * and message with tabs.
 */
public final class Log {

    public enum LEVEL {
        DEBUG("D"), INFO("I"), WARN("W"), ERROR("E");

        private final String levelString;

        LEVEL(String levelString) {
            this.levelString = levelString;
        }

        public String getLevelString() {
            return levelString;
        }
    }

    private static boolean enabled = true;
    private static boolean log2Console = true;
    private static boolean log2File = false;
    private static String globalTag = "";
    private static FilePathGenerator generator;
    private static LogFormatter formatter;

    private Log() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setLog2ConsoleEnabled(boolean enable) {
        log2Console = enable;
    }

    public static void setLog2FileEnabled(boolean enable) {
        log2File = enable;
    }

    public static void setGlobalTag(String tag) {
        globalTag = tag;
    }

    public static void setFilePathGenerator(FilePathGenerator pathGenerator) {
        generator = pathGenerator;
    }

    public static void setLogFormatter(LogFormatter logFormatter) {
        formatter = logFormatter;
    }

    /** The path of the current log file, or null when none is set. */
    public static String getPath() {
        if (generator == null) {
            return null;
        }
        if (generator.isGenerate() || generator.file == null) {
            String path = generator.generateFilePath();
            generator.onGenerate(path, generator.file.getName());
        }
        return generator.file.getAbsolutePath();
    }

    public static void d(String tag, String msg) {
        log(LEVEL.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(LEVEL.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        log(LEVEL.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(LEVEL.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(LEVEL.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(LEVEL.WARN, tag, msg, tr);
    }

    public static void e(String msg) {
        log(LEVEL.ERROR, globalTag, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        log(LEVEL.ERROR, globalTag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(LEVEL.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(LEVEL.ERROR, tag, msg, tr);
    }

    private static synchronized void log(LEVEL level, String tag, String msg, Throwable tr) {
        if (!enabled) {
            return;
        }
        String fullTag = tag == null || tag.isEmpty() ? globalTag : tag;
        if (log2Console) {
            String text = tr == null ? msg : msg + "\n" + android.util.Log.getStackTraceString(tr);
            android.util.Log.println(priority(level), fullTag, String.valueOf(text));
        }
        if (log2File && generator != null) {
            String line = formatter != null ? formatter.format(level, fullTag, msg, tr)
                    : level.getLevelString() + "\t" + fullTag + "\t" + msg;
            try (FileWriter writer = new FileWriter(getPath(), true)) {
                writer.write(line);
                writer.write("\n");
            } catch (IOException e) {
                android.util.Log.w(globalTag, "log file not written: " + e.getMessage());
            }
        }
    }

    private static int priority(LEVEL level) {
        switch (level) {
            case DEBUG:
                return android.util.Log.DEBUG;
            case INFO:
                return android.util.Log.INFO;
            case WARN:
                return android.util.Log.WARN;
            default:
                return android.util.Log.ERROR;
        }
    }
}
