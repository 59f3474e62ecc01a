/*
 * Carries the color settings of a button as plain strings, plus a map that collects any extra keys
 * supplied alongside them.
 */
package com.zentatix.lib.privacy.models.json.privacy;

import java.util.HashMap;
import java.util.Map;

public class JsonButtonField {

    private String fontcolor;
    private String backgroundcolor;
    private String linkcolor;
    private String disabledBackground;

    /**
     * Starts empty and is handed out as is by getAdditionalProperties, so entries added later via
     * setAdditionalProperty show in a map callers already hold; a repeated name replaces the
     * earlier value.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    public String getFontcolor() {
        return fontcolor;
    }

    public void setFontcolor(String fontcolor) {
        this.fontcolor = fontcolor;
    }

    public String getBackgroundcolor() {
        return backgroundcolor;
    }

    public void setBackgroundcolor(String backgroundcolor) {
        this.backgroundcolor = backgroundcolor;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public String getLinkcolor() {
        return linkcolor;
    }

    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }

    public String getDisabledBackground() {
        return disabledBackground;
    }

    public void setDisabledBackground(String disabledBackground) {
        this.disabledBackground = disabledBackground;
    }
}
