package com.ixdavan.common.models.carte;

/**
 * Product badge. An id of 0 means the product has none.
 */
public class SSMacaron {

    private int idMacaron;
    private String nom;

    public SSMacaron() {
        idMacaron = 0;
        nom = "";
    }

    public int getIdMacaron() {
        return idMacaron;
    }

    public void setIdMacaron(int idMacaron) {
        this.idMacaron = idMacaron;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }
}
