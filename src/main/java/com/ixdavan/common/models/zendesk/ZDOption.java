/*
 * Plain holder for one option of a form field: an id, a display name, a value and two flags. Both
 * flags start false, so an option is neither the default nor selectable until setDefault or
 * setCanSelect marks it.
 */
package com.ixdavan.common.models.zendesk;

/**
 * Option of a form field. A group header option has canSelect false.
 */
public class ZDOption {
    private String idOption = "";
    private String nom = "";
    private String valeur = "";
    private boolean isDefault = false;
    private boolean canSelect = false;

    public String getIdOption() {
        return idOption;
    }

    public void setIdOption(String idOption) {
        this.idOption = idOption;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getValeur() {
        return valeur;
    }

    public void setValeur(String valeur) {
        this.valeur = valeur;
    }

    public boolean getDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean getCanSelect() {
        return canSelect;
    }

    public void setCanSelect(boolean canSelect) {
        this.canSelect = canSelect;
    }
}
