package com.ixdavan.common.models.compte;

/**
 * Row of the account menu: a label and a drawable resource id.
 */
public class SSCompteItem {
    private final String libelle;
    private final int imageRessource;

    public SSCompteItem(String libelle, int imageRessource) {
        this.libelle = libelle;
        this.imageRessource = imageRessource;
    }

    public String getLibelle() {
        return libelle;
    }

    public int getImageRessource() {
        return imageRessource;
    }
}
