/*
 * Static log front end that forwards to android.util.Log through a delegate, filtered by a minimum
 * level. Nothing is written until setDebug installs the delegate; after that, setDebug(true) lets
 * every level through and false drops debug messages.
 */
package com.bytedance.stark.core.util;

import android.util.Log;

public class Logger {

    /**
     * The only place the delegate is set, so this must run once before any message is written.
     */
    public static void setDebug(boolean debug) {
        mDebug = debug;
        if (mDebug) {
            Logger.setLevel(Logger.VERBOSE);
        } else {
            Logger.setLevel(Logger.INFO);
        }

        Logger.setDelegate(new LogDelegate() {
            @Override
            public void debug(String tag, String msg, Throwable t) {
                Log.d(tag, msg, t);
            }

            @Override
            public void info(String tag, String msg, Throwable t) {
                Log.i(tag, msg, t);
            }

            @Override
            public void warn(String tag, String msg, Throwable t) {
                Log.w(tag, msg, t);
            }

            @Override
            public void error(String tag, String msg, Throwable t) {
                Log.e(tag, msg, t);
            }
        });
    }

    private interface LogDelegate {
        void debug(String tag, String msg, Throwable t);
        void info(String tag, String msg, Throwable t);
        void warn(String tag, String msg, Throwable t);
        void error(String tag, String msg, Throwable t);
    }

    private static LogDelegate delegate;
    private static int level;
    private static boolean mDebug = false;

    // log level
    private static final int VERBOSE = 2;
    /**
     * Values match the android.util.Log priority constants, so a higher number means a more severe
     * message.
     */
    private static final int DEBUG = 3;
    private static final int INFO = 4;
    private static final int WARN = 5;
    private static final int ERROR = 6;

    /**
     * A message passes when level is at or below its severity; with INFO (4), debug (3) is dropped
     * while info, warn and error pass.
     */
    public static void setLevel(int _level) {
        level = _level;
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        // Before setDebug, delegate is null and level is 0, so the message is dropped even though
        // the level test passes.
        if (delegate != null && level <= DEBUG) {
            delegate.debug(tag, msg, t);
        }
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        if (delegate != null && level <= INFO) {
            delegate.info(tag, msg, t);
        }
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        if (delegate != null && level <= WARN) {
            delegate.warn(tag, msg, t);
        }
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        if (delegate != null && level <= ERROR) {
            delegate.error(tag, msg, t);
        }
    }

    private static void setDelegate(LogDelegate log) {
        delegate = log;
    }

}
