/*
 * Turns a throwable's printed stack trace into a String.
 */
package com.bytedance.thanos.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtils {

    /** The stack trace as text, or "" for null. */
    public static String toText(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        // Flushes the PrintWriter so none of the trace stays buffered when read.
        pw.flush();
        return sw.toString();
    }
}
