package com.ixdavan.common.models.cms;

import android.content.Context;

import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

/**
 * Onboarding page, read from the banners of the onboarding group, hence idBanniere.
 */
public class SSTutoriel {
    private int idBanniere = 0;
    private String legende = "";
    private String description = "";
    private int picture = 0;

    public void setIdBanniere(int idBanniere) {
        this.idBanniere = idBanniere;
    }

    public String getLegende() {
        return legende;
    }

    public void setLegende(String legende) {
        this.legende = legende;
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

    /**
     * Returns null when no picture is set (0). Same URL as a banner: picture 42 gives base +
     * "/banner-42-" + suffix + "/source." + extension.
     */
    public String getPictureUrl(Context context, SSPictureType pictureType) {
        if (this.picture == 0)
            return null;

        String urlString = SSUtils.getSSAppBaseImageUrl(context);
        // Le nom de la ressource
        urlString = urlString + "/banner-";
        urlString = urlString + this.picture;
        urlString = urlString + "-";
        // le suffixe de la taille
        urlString = urlString + pictureType.suffix();
        urlString = urlString + "/source.";
        // l'extension du fichier
        urlString = urlString + pictureType.extension();

        return urlString;
    }
}
