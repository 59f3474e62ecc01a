/*
 * Holds one splash screen entry: banner id, link and link text, picture id, push campaign id,
 * campaign and design names, design location and a visibility day count. Every field defaults to 0
 * or an empty string. pictureURL builds the image address from the picture id and a picture type
 * chosen by the caller, and returns null when no picture is set.
 */
package com.ixdavan.common.models.cms;

import android.content.Context;

import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

public class SSSplashscreen {
    private int idBanniere = 0;
    private String link = "";
    private String linkText = "";
    /**
     * Protected, so subclasses and classes in this package can read it directly; 0 is the "no
     * picture" marker tested in pictureURL.
     */
    protected int picture = 0;
    private String idPushCampaign = "";
    private String nameCampaign = "";
    private String nameDesign = "";
    private String locationDesign = "";
    private int nbrVisibilityDay = 0;


    public int getIdBanniere() {
        return idBanniere;
    }

    public void setIdBanniere(int idBanniere) {
        this.idBanniere = idBanniere;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLinkText() {
        return linkText;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public String getIdPushCampaign() {
        return idPushCampaign;
    }

    public void setIdPushCampaign(String idPushCampaign) {
        this.idPushCampaign = idPushCampaign;
    }

    public String getNameCampaign() {
        return nameCampaign;
    }

    public void setNameCampaign(String nameCampaign) {
        this.nameCampaign = nameCampaign;
    }

    public String getNameDesign() {
        return nameDesign;
    }

    public void setNameDesign(String nameDesign) {
        this.nameDesign = nameDesign;
    }

    public String getLocationDesign() {
        return locationDesign;
    }

    public void setLocationDesign(String locationDesign) {
        this.locationDesign = locationDesign;
    }

    public int getNbrVisibilityDay() {
        return nbrVisibilityDay;
    }

    public void setNbrVisibilityDay(int nbrVisibilityDay) {
        this.nbrVisibilityDay = nbrVisibilityDay;
    }

    /**
     * Unlike SSBanniere, the size comes from the caller and the picture id is a path segment
     * rather than part of a resource name: picture 7 gives base + "/USER/img/banner/7-" + suffix +
     * "." + extension.
     */
    public String pictureURL(Context context, SSPictureType pictureType){
        // The null return happens before pictureType is touched, so the type is only dereferenced
        // when a picture exists.
        if (this.picture ==0)
            return null;

        String urlString = SSUtils.getSSAppBaseImageUrl(context);
        // Le nom de la ressource
        urlString = urlString + "/USER/img/banner/";

        urlString = urlString + this.picture;
        urlString = urlString + "-";
        // le suffixe de la taille
        urlString = urlString + pictureType.suffix();
        urlString = urlString + ".";
        // l'extension du fichier
        urlString = urlString + pictureType.extension();

        return urlString;
    }
}
