/*
 * Plain holder for a help-center category's id and name. Both start as empty strings, so an
 * unfilled category has the id "" rather than null.
 */
package com.ixdavan.common.models.zendesk;

/**
 * Help-center category. Zendesk ids are kept as strings.
 */
public class ZDCategorie {
    private String idCategorie = "";
    private String nom = "";

    public String getIdCategorie() {
        return idCategorie;
    }

    public void setIdCategorie(String idCategorie) {
        this.idCategorie = idCategorie;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }
}
