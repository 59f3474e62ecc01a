package com.zentatix.lib.core;

import java.util.HashMap;

/**
 * Holds the loaded configuration files by name. A file adds itself when it is created.
 */
public class TCConfigurationFileFactory {

    private static final TCConfigurationFileFactory instance = new TCConfigurationFileFactory();

    final HashMap<String, TCConfigurationFile> configurationFiles = new HashMap<>();

    public static TCConfigurationFileFactory getInstance() {
        return instance;
    }

    /**
     * @return the file loaded under this name, or null when none was.
     */
    public synchronized TCConfigurationFile getConfigurationFile(String name) {
        return configurationFiles.get(name);
    }
}
