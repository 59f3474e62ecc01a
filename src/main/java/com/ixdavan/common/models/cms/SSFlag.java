package com.ixdavan.common.models.cms;

import java.util.ArrayList;
import java.util.List;

/**
 * A news flag (section) with the news listed under it; actualites starts empty, never null.
 */
public class SSFlag {
    private int idFlag = 0;
    private String nom = "";
    private List<SSActualite> actualites = new ArrayList<>();

    public void setIdFlag(int idFlag) {
        this.idFlag = idFlag;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public List<SSActualite> getActualites() {
        return actualites;
    }
}
