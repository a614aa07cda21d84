package cn.m4399.operate;

import java.io.PrintWriter;
import java.io.StringWriter;

final class ThrowableUtils {
    /**
     * The printed stack trace of t, causes included.
     */
    static String stackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
