package com.ixdavan.common.models.zendesk;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact form. motif is the id of the option preselected in the reason field ("" for none).
 */
public class ZDFormulaire {
    private String idFormulaire = "";
    private String nom = "";
    private String motif = "";
    private List<ZDChamp> champs = new ArrayList<>();

    public String getIdFormulaire() {
        return idFormulaire;
    }

    public void setIdFormulaire(String idFormulaire) {
        this.idFormulaire = idFormulaire;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getMotif() {
        return motif;
    }

    public void setMotif(String motif) {
        this.motif = motif;
    }

    public List<ZDChamp> getChamps() {
        return champs;
    }
}
