package com.ixdavan.common.models.carte;

/**
 * Base of the filter keywords (SSAllergene, SSTag): a name and the selection state of its filter
 * button.
 */
public class SSKeyword {

    private String nom;
    private boolean selected;

    public SSKeyword() {
        nom = "";
        selected = false;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
