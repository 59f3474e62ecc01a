/*
 * Describes one field of a contact form: its id, label, type, validation pattern, whether it is
 * required, and its options. The options list starts empty and has no setter, so callers fill the
 * returned list in place.
 */
package com.ixdavan.common.models.zendesk;

import java.util.ArrayList;
import java.util.List;

/**
 * Form field. hasOptionsSections is set once the options are grouped under header options
 * ("Group::Option" names).
 */
public class ZDChamp {
    private String idChamp = "";
    private String nom = "";
    private String type = "";
    /**
     * Pattern text for checking the input; it is written only through its setter and stays "" when
     * none is set.
     */
    private String regexp = "";
    private boolean required = false;
    private boolean hasOptionsSections = false;
    private List<ZDOption> options = new ArrayList<>();

    public String getIdChamp() {
        return idChamp;
    }

    public void setIdChamp(String idChamp) {
        this.idChamp = idChamp;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isHasOptionsSections() {
        return hasOptionsSections;
    }

    public void setHasOptionsSections(boolean hasOptionsSections) {
        this.hasOptionsSections = hasOptionsSections;
    }

    public List<ZDOption> getOptions() {
        return options;
    }
}
