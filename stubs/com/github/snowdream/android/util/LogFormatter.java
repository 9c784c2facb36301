/* Replacement of the snowdream android log API: the formatter of one log line (see Log). */
package com.github.snowdream.android.util;

public abstract class LogFormatter {

    public abstract String format(Log.LEVEL level, String tag, String msg, Throwable tr);
}
