package com.eldatec.libs.core;

import android.util.Log;

/**
 * Log output shared by all the modules. It is off until enabled, for example by a debug init.
 */
public class Logger {
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(Object source, String format, Object... args) {
        if (enabled) {
            Log.d(tag(source), message(format, args));
        }
    }

    public static void warn(Object source, String format, Object... args) {
        if (enabled) {
            Log.w(tag(source), message(format, args));
        }
    }

    public static void warn(Object source, String message, Throwable throwable) {
        if (enabled) {
            Log.w(tag(source), message, throwable);
        }
    }

    /**
     * A message without args is logged as it is, since it may hold '%' (URLs do).
     */
    private static String message(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    private static String tag(Object source) {
        Class<?> sourceClass = source instanceof Class ? (Class<?>) source : source.getClass();
        return sourceClass.getName().substring(sourceClass.getName().lastIndexOf('.') + 1);
    }
}
