/*
 * A category with an id, name, label, two picture ids and its list of products. pictureURL and
 * picture2URL turn the picture ids into image addresses, and each returns null when its id is 0.
 */
package com.ixdavan.common.models.carte;

import android.content.Context;

import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializing an instance also writes the produits list, so its elements must be serializable as
 * well. Subclasses such as SSAccompagnement inherit this.
 */
public class SSCategorie implements Serializable {

    private int idCategorie;
    private String nom;
    private String label;
    private int picture;
    private int picture2;
    private List<SSProduit> produits;

    public SSCategorie() {
        idCategorie = 0;
        nom = "";
        label = "";
        picture = 0;
        picture2 = 0;
        produits = new ArrayList<>();
    }

    public int getIdCategorie() {
        return idCategorie;
    }

    public void setIdCategorie(int idCategorie) {
        this.idCategorie = idCategorie;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public int getPicture2() {
        return picture2;
    }

    public void setPicture2(int picture2) {
        this.picture2 = picture2;
    }

    public List<SSProduit> getProduits() {
        return produits;
    }

    public void setProduits(List<SSProduit> produits) {
        this.produits = produits;
    }

    /**
     * Returns null when picture is 0; otherwise it returns base +
     * "/category-<picture>-<suffix>/nom.<extension>". For example, picture 7 gives base +
     * "/category-7-" + type.suffix() + "/nom." + type.extension().
     */
    public String pictureURL(Context context, SSPictureType type) {
        if (this.picture == 0) {
            return null;
        }

        String ret = SSUtils.getSSAppBaseImageUrl(context);
        ret = ret + "/category";
        ret = ret + "-";
        ret = ret + this.picture;
        ret = ret + "-";
        ret = ret + type.suffix();
        ret = ret + "/nom.";
        ret = ret + type.extension();

        return ret;
    }

    /**
     * Builds the same path as pictureURL from picture2, and returns null when picture2 is 0.
     */
    public String picture2URL(Context context, SSPictureType type) {
        if (this.picture2 == 0) {
            return null;
        }

        String ret = SSUtils.getSSAppBaseImageUrl(context);
        ret = ret + "/category";
        ret = ret + "-";
        ret = ret + this.picture2;
        ret = ret + "-";
        ret = ret + type.suffix();
        ret = ret + "/nom.";
        ret = ret + type.extension();

        return ret;
    }
}
