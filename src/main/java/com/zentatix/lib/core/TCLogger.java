package com.zentatix.lib.core;

import android.util.Log;

/**
 * Writes the library's messages to logcat, from the level set with TCDebug.setDebugLevel.
 */
public class TCLogger {

    private static final TCLogger instance = new TCLogger();

    public static TCLogger getInstance() {
        return instance;
    }

    /**
     * @param message The message.
     * @param level An android.util.Log priority (Log.ERROR, Log.INFO, ...).
     */
    public void logMessage(String message, int level) {
        if (level >= TCDebug.debugLevel) {
            Log.println(level, "TCLogger", message);
        }
    }
}
