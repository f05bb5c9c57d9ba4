// Stand-in for the maker's agile file logger (ALog, obfuscated as a_2; not served by any registry):
// keeps the lines in memory. a = verbose (or error with a throwable), b = debug, c = info, d = warn, e = error.
package com.ss.android.agilelogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class a_2 {
    public static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());

    private static void add(String level, String tag, String msg) {
        LINES.add(level + "/" + tag + ": " + msg);
    }

    public static void a(String tag, String msg) { add("V", tag, msg); }
    public static void a(String tag, String msg, Throwable tr) { add("E", tag, msg + " " + tr); }
    public static void b(String tag, String msg) { add("D", tag, msg); }
    public static void c(String tag, String msg) { add("I", tag, msg); }
    public static void d(String tag, String msg) { add("W", tag, msg); }
    public static void e(String tag, String msg) { add("E", tag, msg); }
}
