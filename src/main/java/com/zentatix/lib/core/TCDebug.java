package com.zentatix.lib.core;

/**
 * Debug settings of the library, read by TCLogger and TCEventManager.
 */
public class TCDebug {

    /** Lowest android.util.Log priority that TCLogger writes (2 = Log.VERBOSE). */
    static int debugLevel = android.util.Log.WARN;

    /** When true, every notification sent through TCEventManager is logged too. */
    static boolean notificationLog = false;

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static void setNotificationLog(boolean enabled) {
        notificationLog = enabled;
    }
}
