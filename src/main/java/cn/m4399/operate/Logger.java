package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * Prints logs under a single tag, prefixed with the thread id and the calling method.
 */
public class Logger {
    /**
     * Tag for all output logs.
     */
    private static String tag;
    /**
     * Set only by init and false until then.
     */
    private static boolean debuggable;
    /**
     * Starts at 0, so the gated error methods log until configureLevel runs. Debug sets DEBUG
     * (3), and 3 >= 3 passes. Debuggable sets VERBOSE (2), which passes. Otherwise INFO (4) blocks
     * the gated methods.
     */
    private static int logLevel;

    /**
     * Max length of a single log line; longer texts are split.
     */
    private static final int MAX_LOG_LENGTH = 4000;

    /**
     * Init with log tag and build config.
     *
     * @param tag        log tag, stored upper-cased.
     * @param configName build type name.
     */
    static void init(String tag, String configName) {
        // tag must be non-null. Until init runs, every log call uses a null tag.
        Logger.tag = tag.toUpperCase();
        // Debuggable when the tag is loggable at VERBOSE or the build type is "debug".
        Logger.debuggable = Log.isLoggable(Logger.tag, Log.VERBOSE)
                || "debug".equalsIgnoreCase(configName);
    }

    public static void fatal(String content, Object... args) {
        Log.wtf(tag, buildMessage(content, args));
    }

    public static void fatalWithThrowable(Throwable e, String content, Object... args) {
        Log.wtf(tag, buildMessage(content, args), e);
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static void errorObject(Object obj) {
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, buildMessage("%s", String.valueOf(obj)));
        }
    }

    public static void errorIfEnabled(String content, Object... args) {
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, buildMessage(content, args));
        }
    }

    /**
     * Prints the object's string form when debuggable.
     *
     * @param obj any object.
     */
    public static void printObject(Object obj) {
        if (!isDebuggable()) {
            return;
        }

        String json = String.valueOf(obj);
        // Debug output is written at error level, chunked by printChunked.
        printChunked(buildMessage("%s", json));
    }

    public static void debugLog(String content, Object... args) {
        if (isDebuggable()) {
            printChunked(buildMessage(content, args));
        }
    }

    public static void debug(String content, Object... args) {
        if (isDebuggable()) {
            printChunked(buildMessage(content, args));
        }
    }

    public static void e(String content, Object... args) {
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, buildMessage(content, args));
        }
    }

    public static void error(String content, Object... args) {
        errorIfEnabled(content, args);
    }

    public static void log(String content, Object... args) {
        debugLog(content, args);
    }

    public static void warn(String content, Object... args) {
        if (Log.WARN >= logLevel) {
            Log.w(tag, buildMessage(content, args));
        }
    }

    public static void info(String content, Object... args) {
        if (Log.INFO >= logLevel) {
            Log.i(tag, buildMessage(content, args));
        }
    }

    public static void verbose(String content, Object... args) {
        if (Log.VERBOSE >= logLevel) {
            Log.v(tag, buildMessage(content, args));
        }
    }

    public static void logErrorObject(Object obj) {
        Log.e(tag, buildMessage("%s", String.valueOf(obj)));
    }

    public static void logErrorMessage(String content, Object... args) {
        Log.e(tag, buildMessage(content, args));
    }

    public static void logErrorWithThrowable(Throwable e, String content, Object... args) {
        Log.e(tag, buildMessage(content, args), e);
    }

    public static void logErrorAlways(String content, Object... args) {
        Log.e(tag, buildMessage(content, args));
    }

    static void configureLevel(boolean debug) {
        if (debug) {
            logLevel = Log.DEBUG;
        } else {
            logLevel = isDebuggable() ? Log.VERBOSE : Log.INFO;
        }
    }

    /**
     * Split and print large logs.
     */
    public static void printChunked(String longText) {
        int len = longText.length();
        // Texts under 4000 characters go out whole. A 9000-character text is printed as 4000, 4000
        // and 1000.
        if (len < MAX_LOG_LENGTH) {
            Log.e(tag, longText);
        } else {
            for (int i = 0; i < len; i += MAX_LOG_LENGTH) {
                if (len > i + MAX_LOG_LENGTH) {
                    Log.e(tag, longText.substring(i, i + MAX_LOG_LENGTH));
                } else {
                    // The last chunk runs exactly to the end of the text.
                    Log.e(tag, longText.substring(i, i + (len - i)));
                }
            }
        }
    }

    /**
     * Formats the content and prefixes it with the thread id and the calling method.
     */
    private static String buildMessage(String content, Object... args) {
        // Varargs with no arguments give an empty array, not null, so content still goes through
        // format, and a literal % in it must be escaped.
        if (args != null) {
            content = String.format(Locale.US, content, args);
        }
        // Frame 0 is buildMessage and frame 1 is the public Logger method, so the scan starts at
        // the first outside caller.
        StackTraceElement[] traceElements = new Throwable().fillInStackTrace().getStackTrace();
        String caller = "<unknown>";
        for (int i = 2; i < traceElements.length; i++) {
            if (traceElements[i].getClassName().equals(Logger.class.getName())) {
                continue;
            }
            String callerClassName = traceElements[i].getClassName();
            // "a.b.Outer$Inner" becomes "Inner", while "a.b.Outer$1" is all digits after the '$',
            // so "Outer$1" is kept.
            callerClassName = callerClassName.substring(callerClassName.lastIndexOf('.') + 1);
            String simpleName = callerClassName.substring(callerClassName.lastIndexOf('$') + 1);
            // Anonymous classes keep their outer class name.
            if (TextUtils.isDigitsOnly(simpleName)) {
                caller = callerClassName + "." + traceElements[i].getMethodName();
            } else {
                caller = simpleName + "." + traceElements[i].getMethodName();
            }
            break;
        }

        long threadId = Thread.currentThread().getId();

        // Produces, for example, "[12] Caller.method: text".
        return String.format(Locale.US, "[%d] %s: %s", threadId, caller, content);
    }
}
