/*
 * Testimonial variant of SSActualite that keeps the parent's data and changes only where its
 * picture is fetched from. It builds base + "/news-" + picture + "-" + size suffix + a fixed file
 * name + extension, or returns null when the inherited picture id is 0.
 */
package com.ixdavan.common.models.cms;

import android.content.Context;

import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

public class SSTemoignage extends SSActualite {
    public SSTemoignage() {
        super();
    }

    @Override
    public String pictureURL(Context context, SSPictureType pictureType){
        if (this.picture ==0)
            return null;

        String urlString = SSUtils.getSSAppBaseImageUrl(context);
        // Le nom de la ressource
        urlString = urlString + "/news-";
        urlString = urlString + this.picture;

        urlString = urlString + "-";
        // le suffixe de la taille
        urlString = urlString + pictureType.suffix();

        urlString = urlString + "/Recrutement-Sushi-Shop.";
        // l'extension du fichier
        urlString = urlString + pictureType.extension();

        return urlString;
    }
}
