/*
 * Holds one Instagram post as plain data: an id, a caption, three image sizes, the name of the
 * first linked product and a JSON array of linked product ids. Every field starts at 0, an empty
 * string or an empty array, so a post that was never filled returns no nulls.
 */
package com.ixdavan.common.models.cms;

import org.json.JSONArray;

/**
 * Instagram post. produits holds the ids (as strings) of the linked products; premierProduit is
 * the name of the first one.
 */
public class SSInstagram {
    private int idPost = 0;
    private String presentation = "";
    private String imageSmall = "";
    private String imageMedium = "";
    private String imageLarge = "";
    private String premierProduit = "";
    private JSONArray produits = new JSONArray();

    public int getIdPost() {
        return idPost;
    }

    public void setIdPost(int idPost) {
        this.idPost = idPost;
    }

    public String getPresentation() {
        return presentation;
    }

    public void setPresentation(String presentation) {
        this.presentation = presentation;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public void setImageSmall(String imageSmall) {
        this.imageSmall = imageSmall;
    }

    public String getImageMedium() {
        return imageMedium;
    }

    public void setImageMedium(String imageMedium) {
        this.imageMedium = imageMedium;
    }

    public String getImageLarge() {
        return imageLarge;
    }

    public void setImageLarge(String imageLarge) {
        this.imageLarge = imageLarge;
    }

    public String getPremierProduit() {
        return premierProduit;
    }

    public void setPremierProduit(String premierProduit) {
        this.premierProduit = premierProduit;
    }

    /**
     * There is no setter: callers add ids to this same array in place, and they show up in every
     * later read.
     */
    public JSONArray getProduits() {
        return produits;
    }
}
