/*
 * Groups the text blocks of the privacy configuration: generic labels, popup, purposes, vendors
 * and custom category texts, plus a map for extra keys.
 */
package com.zentatix.lib.privacy.models.json.privacy;

import java.util.HashMap;
import java.util.Map;

public class Texts {

    private Generic generic;

    private JsonPopUpField popup;

    private Purposes purposes;

    private Vendors vendors;

    private CustomCategoriesTexts others;

    /**
     * setAdditionalProperty adds into whatever map is current, while setAdditionalProperties swaps
     * the whole map for the one passed, so later single additions go into that caller's map.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    public Generic getGeneric() {
        return generic;
    }

    public void setGeneric(Generic generic) {
        this.generic = generic;
    }

    public JsonPopUpField getPopup() {
        return popup;
    }

    public void setPopup(JsonPopUpField popup) {
        this.popup = popup;
    }

    public Purposes getPurposes() {
        return purposes;
    }

    public void setPurposes(Purposes purposes) {
        this.purposes = purposes;
    }

    public Vendors getVendors() {
        return vendors;
    }

    public void setVendors(Vendors vendors) {
        this.vendors = vendors;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public CustomCategoriesTexts getOthers() { return others; }

    public void setOthers(CustomCategoriesTexts others) { this.others = others; }


    /**
     * Passing null leaves no map, so a later setAdditionalProperty call would throw.
     */
    public void setAdditionalProperties(Map<String, Object> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }
}
