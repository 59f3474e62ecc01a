/*
 * Plain holder for a help-center section's id and name; both start as empty strings.
 */
package com.ixdavan.common.models.zendesk;

public class ZDSection {
    private String idSection = "";
    private String nom = "";

    public String getIdSection() {
        return idSection;
    }

    public void setIdSection(String idSection) {
        this.idSection = idSection;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }
}
