package com.ixdavan.common.models.cms;

import android.content.Context;

import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

import java.util.Date;

/**
 * News item, also the base of SSTemoignage. flag is not stored with the news: it is the name of
 * the flag the item is listed under, set by the screen that groups items by flag.
 */
public class SSActualite {
    private int idActualite = 0;
    private Date date = new Date();
    private String title = "";
    private String descriptionShort = "";
    private String description = "";
    protected int picture = 0;
    private int picture2 = 0;
    private String link = "";
    private String appText = "";
    private String appLink = "";
    private int appLinkDirect = 0;
    private String flag = "";

    public int getIdActualite() {
        return idActualite;
    }

    public void setIdActualite(int idActualite) {
        this.idActualite = idActualite;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescriptionShort() {
        return descriptionShort;
    }

    public void setDescriptionShort(String descriptionShort) {
        this.descriptionShort = descriptionShort;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public void setLink(String link) {
        this.link = link;
    }

    public String getAppText() {
        return appText;
    }

    public void setAppText(String appText) {
        this.appText = appText;
    }

    public String getAppLink() {
        return appLink;
    }

    public void setAppLink(String appLink) {
        this.appLink = appLink;
    }

    public void setAppLinkDirect(int appLinkDirect) {
        this.appLinkDirect = appLinkDirect;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * Returns null when picture is 0. Otherwise the URL is
     * "{base}/news-{picture}-{suffix}/actualite.{extension}".
     */
    public String pictureURL(Context context, SSPictureType pictureType) {
        return newsPictureURL(context, pictureType, this.picture);
    }

    /**
     * Same path shape as pictureURL, built from picture2 (the banner image).
     */
    public String picture2URL(Context context, SSPictureType pictureType) {
        return newsPictureURL(context, pictureType, this.picture2);
    }

    private static String newsPictureURL(Context context, SSPictureType pictureType, int picture) {
        if (picture == 0)
            return null;

        String urlString = SSUtils.getSSAppBaseImageUrl(context);
        // Le nom de la ressource
        urlString = urlString + "/news-";
        urlString = urlString + picture;
        urlString = urlString + "-";
        // le suffixe de la taille
        urlString = urlString + pictureType.suffix();
        urlString = urlString + "/actualite.";
        // l'extension du fichier
        urlString = urlString + pictureType.extension();

        return urlString;
    }
}
