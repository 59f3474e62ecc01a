/*
 * Holds the settings of a boost: ids for target, mapping and trigger, the title, message and
 * call-to-action texts, push and banner flags, and background styling. pictureURL builds an image
 * address from the image id. Every field starts at 0, false or "", so no getter returns null on a
 * new instance.
 */
package com.ixdavan.common.models.carte;

import android.content.Context;

import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

public class SSBoost {

    private int target;
    private int mapping;
    private int trigger;
    private String titre;
    private String message;
    private int image;
    private String cta;
    private boolean push;
    private boolean banner;
    /**
     * A separate picture id from image; pictureURL does not read it.
     */
    private int bgPicture;
    private String bgAlign;
    private String bgColor;
    private String theme;

    public SSBoost() {
        target = 0;
        mapping = 0;
        trigger = 0;
        titre = "";
        message = "";
        image = 0;
        cta = "";
        push = false;
        banner = false;
        bgPicture = 0;
        bgAlign = "";
        bgColor = "";
        theme = "";
    }



    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getMapping() {
        return mapping;
    }

    public void setMapping(int mapping) {
        this.mapping = mapping;
    }

    public int getTrigger() {
        return trigger;
    }

    public void setTrigger(int trigger) {
        this.trigger = trigger;
    }

    public String getTitre() {
        return titre;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public String getCta() {
        return cta;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public boolean isBanner() {
        return banner;
    }

    public void setBanner(boolean banner) {
        this.banner = banner;
    }

    public int getBgPicture() {
        return bgPicture;
    }

    public void setBgPicture(int bgPicture) {
        this.bgPicture = bgPicture;
    }

    public String getBgAlign() {
        return bgAlign;
    }

    public void setBgAlign(String bgAlign) {
        this.bgAlign = bgAlign;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    /**
     * Builds base + "/productboost-<image>-<suffix>/boost.<extension>". For example, image 12
     * gives base + "/productboost-12-" + type.suffix() + "/boost." + type.extension(). Returns
     * null when image is 0, so callers must handle null. type must be non-null because its methods
     * are called.
     */
    public String pictureURL(Context context, SSPictureType type) {
        if (this.image == 0) {
            return null;
        }

        // The base address is obtained through context, and the path pieces are then appended as
        // plain string concatenation, without any encoding.
        String ret = SSUtils.getSSAppBaseImageUrl(context);
        ret = ret + "/productboost";
        ret = ret + "-";
        ret = ret + this.image;
        ret = ret + "-";
        ret = ret + type.suffix();
        ret = ret + "/boost.";
        ret = ret + type.extension();

        return ret;
    }
}
