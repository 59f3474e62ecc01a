/*
 * Holds one ingredient as an id and a name, starting at 0 and an empty string.
 */
package com.ixdavan.common.models.carte;

public class SSIngredient {

    private int idIngredient;
    private String nom;

    public SSIngredient() {
        idIngredient = 0;
        nom = "";
    }

    public void setIdIngredient(int idIngredient) {
        this.idIngredient = idIngredient;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }
}
