/*
 * Extends a product model with banner fields (discount text, row count, display mode, target
 * product and category ids, position) and turns the inherited picture id into an image URL.
 * pictureURL holds the only logic. It returns null when no picture is set, picks the picture type
 * from nbRows, then appends the resource name, picture id, size suffix and extension to the base
 * image URL from SSUtils.
 */
package com.ixdavan.common.models.cms;

import android.content.Context;

import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

public class SSBanniere extends SSProduit {
    private int idBanniere = 0;//integer ;

    // partie discount
    private String discount = "";//string

    // partie mode affichage
    private int nbRows = 0;//integer
    private int modeDisplay = 0;//integer

// partie action
    private int idProduct = 0;// integer
    private int idCategorie = 0;// integer

    private int position = 0;// integer


    /**
     * Example: picture 42 with nbRows 1 gives base + "/banner-42-" + the banniere1Row suffix +
     * "/source." + its extension.
     */
    public String pictureURL(Context context) {
        // Zero marks "no picture", so callers get null instead of a URL to an image that does not
        // exist.
        if (this.picture ==0)
            return null;

        SSPictureType pictureType= null;
        // calcul de la hauteur de la banniére en fonction de nbRows ;
        if (this.nbRows == 1){
            pictureType = SSPictureType.banniere1Row;
        }
        else {
            pictureType = SSPictureType.banniere2Rows;
        }

        String urlString = SSUtils.getSSAppBaseImageUrl(context);
        // Le nom de la ressource
        urlString = urlString + "/banner-";
        // picture
        urlString = urlString + String.valueOf(this.picture);
        urlString = urlString + "-";
        // le suffixe de la taille
        urlString = urlString + pictureType.suffix();
        urlString = urlString + "/source.";
        // l'extension du fichier
        urlString = urlString + pictureType.extension();

        return urlString;
    }

    public int getIdBanniere() {
        return idBanniere;
    }

    public void setIdBanniere(int idBanniere) {
        this.idBanniere = idBanniere;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public int getNbRows() {
        return nbRows;
    }

    public void setNbRows(int nbRows) {
        this.nbRows = nbRows;
    }

    public int getModeDisplay() {
        return modeDisplay;
    }

    public void setModeDisplay(int modeDisplay) {
        this.modeDisplay = modeDisplay;
    }

    public int getIdProduct() {
        return idProduct;
    }

    public void setIdProduct(int idProduct) {
        this.idProduct = idProduct;
    }

    public int getIdCategorie() {
        return idCategorie;
    }

    public void setIdCategorie(int idCategorie) {
        this.idCategorie = idCategorie;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
