/*
 * Widget instance carrying a free-form JSON params object, which stays null until setParams is
 * called. pictureURL takes the picture id as text from the caller rather than from a field and
 * returns null when that text is null or empty. Otherwise it builds base + "/widget-" + picture +
 * "-" + size suffix + a fixed file name + extension.
 */
package com.ixdavan.common.models.cms;

import android.content.Context;

import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

import org.json.JSONObject;

public class SSWidget extends SSInstance {

    private JSONObject params;

    public SSWidget() {
        super();
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public String pictureURL(Context context, SSPictureType pictureType, String picture) {
        if (picture == null || picture.length() == 0)
            return null;

        String urlString = SSUtils.getSSAppBaseImageUrl(context);

        // Le nom de la ressource
        urlString = urlString + "/widget-" + picture;

        urlString = urlString + "-";

        // le suffixe de la taille
        urlString = urlString + pictureType.suffix();

        urlString = urlString + "/logo-sushi.";

        // l'extension du fichier
        urlString = urlString + pictureType.extension();

        return urlString;
    }

}
