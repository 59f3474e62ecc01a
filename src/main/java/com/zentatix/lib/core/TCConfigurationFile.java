package com.zentatix.lib.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON configuration shipped with the app as the asset "&lt;projectName&gt;.json". The last loaded
 * copy is kept in TCSharedPreferences under offlineName. When the version found at
 * additionalPath differs from the kept copy's, specificUpdate is given both contents.
 */
public abstract class TCConfigurationFile {

    /** Key of the kept copy, "TCSaved" + projectName capitalised + "Configuration". */
    protected String offlineName;

    private String fullJson;

    /**
     * Loads the configuration and registers it in TCConfigurationFileFactory under projectName.
     * @param siteID The siteID (the one asset serves every ID).
     * @param version The ID of the configuration to load (the one asset serves every ID).
     * @param projectName The file name, without ".json".
     * @param additionalPath The path of the version inside the configuration, for example
     *                       "information/version".
     * @param newUrl Where the configuration is served from. Null keeps the asset, the only source
     *               here: nothing in this app serves these files.
     * @param appContext The application context.
     */
    public TCConfigurationFile(int siteID, int version, String projectName, String additionalPath, String newUrl, Context appContext) {
        this.offlineName = "TCSaved" + projectName.substring(0, 1).toUpperCase() + projectName.substring(1) + "Configuration";
        String saved = TCSharedPreferences.retrieveInfoFromSharedPreferences(offlineName, appContext);
        String bundled = readAsset(appContext, projectName + ".json");

        if (bundled == null) {
            fullJson = saved.isEmpty() ? null : saved;
        } else {
            if (!saved.isEmpty() && !Objects.equals(versionOf(saved, additionalPath), versionOf(bundled, additionalPath))) {
                specificUpdate(saved, bundled);
            }
            TCSharedPreferences.saveInfoToSharedPreferences(offlineName, bundled, appContext);
            fullJson = bundled;
        }

        synchronized (TCConfigurationFileFactory.getInstance()) {
            TCConfigurationFileFactory.getInstance().configurationFiles.put(projectName, this);
        }
    }

    /**
     * Called when a configuration with another version replaces the kept one.
     * @return true if the change matters to the user.
     */
    public abstract boolean specificUpdate(String oldConfig, String newConfig);

    /**
     * @return the whole configuration, or null when none could be loaded.
     */
    public String getFullJson() {
        return fullJson;
    }

    /** The value at a "/"-separated path, or null when the path is missing. */
    private static String versionOf(String json, String path) {
        try {
            JSONObject object = new JSONObject(json);
            String[] keys = path.split("/");
            for (int i = 0; i < keys.length - 1; i++) {
                object = object.getJSONObject(keys[i]);
            }
            return object.getString(keys[keys.length - 1]);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }
}
