package com.ixdavan.common.models.zendesk;

/**
 * Help-center article (HTML body) with its contact form. formulaire is never null; an article
 * without a form keeps an empty one (idFormulaire "").
 */
public class ZDArticle {
    private String idArticle = "";
    private String nom = "";
    private String body = "";
    private ZDFormulaire formulaire = new ZDFormulaire();

    public void setIdArticle(String idArticle) {
        this.idArticle = idArticle;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public ZDFormulaire getFormulaire() {
        return formulaire;
    }
}
