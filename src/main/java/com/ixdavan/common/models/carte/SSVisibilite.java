/*
 * Holds a time window, an active flag and a flag for showing a message, optionally read from a
 * JSON object through SSJSONUtils. Every constructor calls init first, so fields start at the
 * whole-day window "00:00:00" to "23:59:59" with both flags true, and the other constructors then
 * overwrite only what they set.
 */
package com.ixdavan.common.models.carte;

import com.ixdavan.common.utils.SSJSONUtils;

import org.json.JSONObject;

public class SSVisibilite {
    private static final String KEY_VISIBILITE_ACTIVE = "active";

    private static final String KEY_VISIBILITE_DISPLAY_MESSAGE = "display_message";

    private static final String KEY_VISIBILITE_FROM = "from";
    private static final String KEY_VISIBILITE_TO = "to";

    //Vars :
    private String from;
    private String to;
    private boolean displayMessage;
    private boolean active;

    //Constructor(s) :
    public SSVisibilite() {
        init();
    }

    /**
     * Keeps the default whole-day window and message flag, changing only active.
     */
    public SSVisibilite(boolean active) {
        init();
        this.active = active;
    }

    public SSVisibilite(JSONObject visibiliteJSON) {
        // init runs first so each field has a value before the four JSON reads replace them; what
        // a missing key stores depends on SSJSONUtils.
        init();
        from = SSJSONUtils.getStringValue(visibiliteJSON, KEY_VISIBILITE_FROM);
        to = SSJSONUtils.getStringValue(visibiliteJSON, KEY_VISIBILITE_TO);
        displayMessage = SSJSONUtils.getBooleanValue(visibiliteJSON, KEY_VISIBILITE_DISPLAY_MESSAGE);
        active = SSJSONUtils.getBooleanValue(visibiliteJSON, KEY_VISIBILITE_ACTIVE);
    }

    //Inits :
    private void init() {
        from = "00:00:00";
        to = "23:59:59";
        displayMessage = true;
        active = true;
    }

    //Accessors :
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public boolean isDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(boolean displayMessage) {
        this.displayMessage = displayMessage;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

}//end class SSVisibilite
