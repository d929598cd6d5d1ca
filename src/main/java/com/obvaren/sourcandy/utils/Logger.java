package com.obvaren.sourcandy.utils;

import android.util.Log;

/**
 * Thin wrapper over {@link Log} used for the library's and the game's trace messages.
 *
 */
public class Logger {

    /**
     * Writes a verbose message under the given tag.
     */
    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    /**
     * Writes a debug message under the given tag.
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
