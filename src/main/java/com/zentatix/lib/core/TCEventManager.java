package com.zentatix.lib.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Sends the configuration notifications to the registered listeners.
 */
public class TCEventManager {

    /** Listens to configuration requests, downloads and changes. */
    public interface TCConfigurationListener {
        /** A configuration named name is wanted from url. */
        void onConfigurationRequest(String name, String url);

        /** The configuration named name has arrived with this content. */
        void onConfigurationResponse(String name, String response);

        /** The configuration named name was replaced by one that changed what the user saw. */
        void onConfigurationChanged(String name, Boolean resetSave, Boolean significantChange);
    }

    private static final TCEventManager instance = new TCEventManager();

    /** Held weakly, so that a listener of a closed screen does not stay in memory. */
    private final Set<TCConfigurationListener> configurationListeners = Collections.newSetFromMap(new WeakHashMap<>());

    public static TCEventManager getInstance() {
        return instance;
    }

    public synchronized void registerConfigurationListener(TCConfigurationListener listener) {
        configurationListeners.add(listener);
    }

    public void callOnConfigurationRequest(String name, String url) {
        logNotification("onConfigurationRequest " + name + " " + url);
        for (TCConfigurationListener listener : listeners()) {
            listener.onConfigurationRequest(name, url);
        }
    }

    public void callOnConfigurationChanged(String name, boolean resetSave, boolean significantChange) {
        logNotification("onConfigurationChanged " + name + " resetSave=" + resetSave + " significantChange=" + significantChange);
        for (TCConfigurationListener listener : listeners()) {
            listener.onConfigurationChanged(name, resetSave, significantChange);
        }
    }

    /** A copy, so that a listener may register another one while being called. */
    private synchronized ArrayList<TCConfigurationListener> listeners() {
        return new ArrayList<>(configurationListeners);
    }

    private void logNotification(String message) {
        if (TCDebug.notificationLog) {
            TCLogger.getInstance().logMessage(message, Log.DEBUG);
        }
    }
}
