/*
 * Plain holder for a named block of content. Each field starts at 0 or "" and changes only through
 * its setter, so an unfilled block returns empty strings.
 */
package com.ixdavan.common.models.cms;

/**
 * CMS content block (HTML content), also the base of SSWidget.
 */
public class SSInstance {
    private int idInstance = 0;
    private String nom = "";
    private String content = "";

    public SSInstance() {
    }

    public void setIdInstance(int idInstance) {
        this.idInstance = idInstance;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
