package com.batch.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

/*
 * Stand-in for com.batch.android.Batch, the Batch push and engagement SDK (not served by any
 * registry here). Nothing is sent anywhere and no message is drawn: only the opt-in state is kept
 * in memory for the life of the process, and events (while opted in) and shown messages are logged
 * (tag "Batch").
 */
public final class Batch {

    private static boolean optedIn;

    private Batch() {
    }

    public static void setConfig(Config config) {
    }

    public static void optIn(Context context) {
        optedIn = true;
    }

    public static void optOut(Context context) {
        optedIn = false;
    }

    public static boolean isOptedOut(Context context) {
        return !optedIn;
    }

    /**
     * There is no session to start: no server.
     */
    public static void onStart(Activity activity) {
    }

    /**
     * A push's in-app message (here the text in the extra "com.batch") is shown at once, or kept
     * for Messaging.popPendingMessage while do-not-disturb is on.
     */
    public static void onNewIntent(Activity activity, Intent intent) {
        String message = intent.getStringExtra("com.batch");
        if (message != null && Messaging.doNotDisturb) {
            Messaging.pending = new BatchMessage(message);
        } else if (message != null) {
            Messaging.show(activity, new BatchMessage(message));
        }
    }

    public static final class Push {
        private Push() {
        }

        /**
         * Asking for the notification permission is left to the app; no push arrives here.
         */
        public static void requestNotificationPermission(Context context) {
        }

        public static void setSmallIconResourceId(int resourceId) {
        }
    }

    public static final class Messaging {
        private static boolean doNotDisturb;
        private static BatchMessage pending;

        private Messaging() {
        }

        public static void setDoNotDisturbEnabled(boolean enabled) {
            doNotDisturb = enabled;
        }

        /**
         * The message held back by do-not-disturb, once: the next call gives null.
         */
        public static BatchMessage popPendingMessage() {
            BatchMessage message = pending;
            pending = null;
            return message;
        }

        public static void show(Context context, BatchMessage message) {
            Log.i("Batch", "message shown: " + message);
        }
    }

    public static final class User {
        private User() {
        }

        public static BatchUserDataEditor editor() {
            return new BatchUserDataEditor();
        }

        public static void trackLocation(Location location) {
        }

        public static void trackEvent(String name, String label) {
            trackEvent(name, label, null);
        }

        public static void trackEvent(String name, String label, BatchEventData data) {
            if (optedIn) {
                Log.i("Batch", "event " + name + " " + label + " " + data);
            }
        }
    }
}
