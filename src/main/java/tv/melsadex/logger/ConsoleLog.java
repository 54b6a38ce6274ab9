/*
 * Filters Android logcat output by one process-wide minimum level and prefixes each tag with
 * PREFIX_LOG. Both e methods also forward each error to the shared RemoteLog instance, whatever
 * the console level. The remote error carries the tag, the message, the method name and a line
 * number read from the current stack. setLogLevel changes the static level for every caller at
 * once.
 */
package tv.melsadex.logger;

import android.util.Log;

public class ConsoleLog {
    /**
     * A message prints when the configured level's value is at or below the message's own value,
     * so none(6) silences every method.
     */
    public enum LogLevel {
        verbose(1),
        debug(2),
        info(3),
        warning(4),
        error(5),
        none(6);

        private int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static final String PREFIX_LOG = "melsadex#";

    /**
     * With the default of error, only e calls print. With warning(4), w prints (4 ≤ 4) but i does
     * not (4 ≤ 3 fails).
     */
    private static LogLevel logLevel = LogLevel.error;

    public static void v(String tag, String msg) {
        if (logLevel.getValue() <= LogLevel.verbose.getValue()) {
            Log.v(prefixTag(tag), msg);
        }
    }

    public static void d(String tag, String msg) {
        if (logLevel.getValue() <= LogLevel.debug.getValue()) {
            Log.d(prefixTag(tag), msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logLevel.getValue() <= LogLevel.info.getValue()) {
            Log.i(prefixTag(tag), msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logLevel.getValue() <= LogLevel.warning.getValue()) {
            Log.w(prefixTag(tag), msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logLevel.getValue() <= LogLevel.error.getValue()) {
            Log.e(prefixTag(tag), msg);
        }

        // Runs even when the console check above fails. Any exception is caught, including a null
        // RemoteLog when no instance exists yet, so this call never throws. The anonymous class's
        // enclosing method is this e method itself.
        try {
            RemoteLog.getInstance().sendError(
                    RemoteLog.EVENT_KEY_TAG, tag,
                    RemoteLog.EVENT_KEY_MESSAGE, msg,
                    RemoteLog.EVENT_KEY_METHOD, new Object() {
                    }.getClass().getEnclosingMethod().getName(),
                    RemoteLog.EVENT_KEY_LINE, Thread.currentThread().getStackTrace()[2].getLineNumber()
            );
        } catch (Exception e2) {
            //Nothing to do
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (logLevel.getValue() <= LogLevel.error.getValue()) {
            Log.e(prefixTag(tag), msg, throwable);
        }

        try {
            RemoteLog.getInstance().sendError(
                    RemoteLog.EVENT_KEY_TAG, tag,
                    RemoteLog.EVENT_KEY_MESSAGE, msg,
                    RemoteLog.EVENT_KEY_EXCEPTION, throwable.getMessage(),
                    RemoteLog.EVENT_KEY_METHOD, new Object() {
                    }.getClass().getEnclosingMethod().getName(),
                    RemoteLog.EVENT_KEY_LINE, Thread.currentThread().getStackTrace()[2].getLineNumber()
            );
        } catch (Exception e2) {
            //Nothing to do
        }
    }

    public static void setLogLevel(LogLevel aLogLevel) {
        logLevel = aLogLevel;
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Ignores logLevel and prefixTag. A length of 4500 logs 0–2000, 2000–4000 and 4000–4500; an
     * exact multiple such as 4000 also logs a final empty chunk.
     */
    public static void longD(String tag, String msg) {
        final int maxlen = 2000;
        for (int i = 0; i <= msg.length() / maxlen; i++) {
            int start = i * maxlen;
            int end = (i + 1) * maxlen;
            end = end > msg.length() ? msg.length() : end;
            Log.d(tag, msg.substring(start, end));
        }
    }

    private static String prefixTag(String tag) {
        // A null tag yields PREFIX_LOG alone.
        String iTag = PREFIX_LOG;

        if (tag != null) {
            iTag += tag;
        }

        return iTag;
    }
}
