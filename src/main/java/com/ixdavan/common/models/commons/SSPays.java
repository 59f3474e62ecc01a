/*
 * Country record with an id, a display name and an ISO code, each starting at 0 or "".
 */
package com.ixdavan.common.models.commons;

public class SSPays {
    private int idPays = 0;
    private String nom = "";
    private String iso = "";

    public void setIdPays(int idPays) {
        this.idPays = idPays;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }
}
