/*
 * Holds one catalogue product: identity, texts, several price fields, deposit, stock, visibility
 * bounds, category, pre-order mode, nutrition data and verified-review figures, plus per-screen
 * state such as cart quantity and selection. Most members are plain accessors; the logic sits in
 * the picture URL builders, the price chooser and the review gate. prepareAvisVerifie loads two
 * review thresholds from stored configuration into static fields shared by every instance, so it
 * must run before avisVerifie for configured values to take effect. prix picks its price from the
 * shared geolocation state at call time.
 */
package com.ixdavan.common.models.carte;

import android.content.Context;

import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.Date;

import org.json.JSONObject;

public class SSProduit {

    /**
     * Which ordering channels accept pre-orders for the product; a new product starts at NONE.
     */
    public enum SSPreorderType {
        NONE,
        ALL,
        VAEONLY,
        VADONLY
    }

    /**
     * Review count a product must strictly exceed before avisVerifie returns a value;
     * Integer.MAX_VALUE means no count can exceed it, so reviews stay hidden until
     * prepareAvisVerifie loads a smaller value. Being static, one value governs all products.
     */
    private static int minAvisVerifie               = Integer.MAX_VALUE;
    /**
     * The rounded average must be strictly above this; shared by all products and left at 5.0
     * unless the review feature flag is configured active.
     */
    private static double minAvgAvisVerifie         = 5.0;
    //Vars :
    private int idProduit                           = 0;
    private String reference                        = "";
    private String nom                              = "";
    private String description                      = "";
    private String descriptionShort                 = "";
    private double prixTTC                          = 0.0;
    private double prixTTCVae                       = 0.0;
    private double prixHT                           = 0.0;
    private double prixHTVae                        = 0.0;
    private double deposit                          = 0.0;
    private boolean hasPaymentRestrictions          = false;
    private int quantity                            = 0;
    private String link                             = "";
    private SSMacaron macaron                       = new SSMacaron();
    /**
     * The bounds default to 0 and 2359 and are stored as given; nothing in this class checks them.
     */
    private int visibiliteFrom                      = 0;
    private int visibiliteTo                        = 2359;
    /**
     * Both dates default to the moment the object is built, not to an open range.
     */
    private Date dateFrom                           = new Date();
    private Date dateTo                             = new Date();
    private String visibiliteMessage                = "";
    /**
     * Picture ids where 0 means none, in which case the URL builders return null; protected so
     * subclasses can set them directly.
     */
    protected int picture                           = 0;
    protected int customPicture                     = 0;
    private int idCategorieDefault                  = 0;
    /**
     * Unlike the other strings this has no initializer, so it is null until set.
     */
    private String nomCategorieDefault;
    private SSPreorderType preorderType             = SSPreorderType.NONE;
    private boolean enableVae                       = false;
    private boolean enableVad                       = false;
    private boolean displayAvisVerifie              = false;
    private double avgAvisVerifie                   = 0.0;
    private int countAvisVerifie                    = 0;

    //Ingredients
    private int kilojoules                          = 0;
    /**
     * Starts as an empty object rather than null, so callers can query it without a null check
     * unless a setter replaces it.
     */
    private JSONObject nutritional                  = new JSONObject();
    private String ingredient1                      = "";
    private String ingredient2                      = "";

    //Temporary vars :
    private int cartQuantity                        = 0;
    private boolean selected                        = false;
    private boolean lastOfSection                   = false;
    private boolean isAdding                        = false;

    /**
     * Reads the thresholds used by avisVerifie from stored configuration. The minimum count is
     * read first whenever a non-empty value is configured; a value that fails to parse falls back
     * to Integer.MAX_VALUE, which hides every review.
     */
    public static void prepareAvisVerifie(Context context) {
        String minReview = SSSetupDAO.configuration(context, "_AVIS_VERIFIE_MIN_REVIEW_");
        if (minReview != null && minReview.length() > 0) {
            try {
                minAvisVerifie = Integer.parseInt(minReview);
            }
            catch (Exception e) {
                minAvisVerifie = Integer.MAX_VALUE;
            }
        }

        // Only when the flag equals "1" is the average threshold replaced; otherwise it keeps its
        // previous value, initially 5.0.
        if (SSSetupDAO.configuration(context, "_IS_AVIS_VERIFIE_ACTIVE_").contentEquals("1")) {
            // Read again so the parse and its fallback also apply when the setting is empty, a
            // case the block above skips; an empty value fails to parse and gives
            // Integer.MAX_VALUE.
            minReview = SSSetupDAO.configuration(context, "_AVIS_VERIFIE_MIN_REVIEW_");
            try {
                minAvisVerifie = Integer.parseInt(minReview);
            }
            catch (Exception e) {
                minAvisVerifie = Integer.MAX_VALUE;
            }

            String minAvg =  SSSetupDAO.configuration(context, "_AVIS_VERIFIE_MIN_AVG_");
            try {
                minAvgAvisVerifie = Double.parseDouble(minAvg);
            }
            catch (Exception e) {
                // An unparsable average threshold becomes 0.0, so any rounded average above zero
                // passes.
                minAvgAvisVerifie = 0.0;
            }
        }
    }

    public int getIdProduit() {
        return idProduit;
    }

    public void setIdProduit(int idProduit) {
        this.idProduit = idProduit;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionShort() {
        return descriptionShort;
    }

    public void setDescriptionShort(String descriptionShort) {
        this.descriptionShort = descriptionShort;
    }

    public double getPrixTTC() {
        return prixTTC;
    }

    public void setPrixTTC(double prixTTC) {
        this.prixTTC = prixTTC;
    }

    public double getPrixTTCVae() {
        return prixTTCVae;
    }

    public void setPrixTTCVae(double prixTTCVae) {
        this.prixTTCVae = prixTTCVae;
    }

    public double getPrixHT() {
        return prixHT;
    }

    public void setPrixHT(double prixHT) {
        this.prixHT = prixHT;
    }

    public double getPrixHTVae() {
        return prixHTVae;
    }

    public void setPrixHTVae(double prixHTVae) {
        this.prixHTVae = prixHTVae;
    }

    public double getDeposit() {
        return deposit;
    }

    public void setDeposit(double deposit) {
        this.deposit = deposit;
    }

    public boolean isHasPaymentRestrictions() {
        return hasPaymentRestrictions;
    }

    public void setHasPaymentRestrictions(boolean hasPaymentRestrictions) {
        this.hasPaymentRestrictions = hasPaymentRestrictions;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public SSMacaron getMacaron() {
        return macaron;
    }

    public void setMacaron(SSMacaron macaron) {
        this.macaron = macaron;
    }

    public int getVisibiliteFrom() {
        return visibiliteFrom;
    }

    public void setVisibiliteFrom(int visibiliteFrom) {
        this.visibiliteFrom = visibiliteFrom;
    }

    public int getVisibiliteTo() {
        return visibiliteTo;
    }

    public void setVisibiliteTo(int visibiliteTo) {
        this.visibiliteTo = visibiliteTo;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public String getVisibiliteMessage() {
        return visibiliteMessage;
    }

    public void setVisibiliteMessage(String visibiliteMessage) {
        this.visibiliteMessage = visibiliteMessage;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public int getCustomPicture() {
        return customPicture;
    }

    public void setCustomPicture(int customPicture) {
        this.customPicture = customPicture;
    }

    public int getIdCategorieDefault() {
        return idCategorieDefault;
    }

    public void setIdCategorieDefault(int idCategorieDefault) {
        this.idCategorieDefault = idCategorieDefault;
    }

    public String getNomCategorieDefault() {
        return nomCategorieDefault;
    }

    public void setNomCategorieDefault(String nomCategorieDefault) {
        this.nomCategorieDefault = nomCategorieDefault;
    }

    public SSPreorderType getPreorderType() {
        return preorderType;
    }

    public void setPreorderType(SSPreorderType preorderType) {
        this.preorderType = preorderType;
    }

    public boolean isEnableVae() {
        return enableVae;
    }

    public void setEnableVae(boolean enableVae) {
        this.enableVae = enableVae;
    }

    public boolean isEnableVad() {
        return enableVad;
    }

    public void setEnableVad(boolean enableVad) {
        this.enableVad = enableVad;
    }

    public int getCartQuantity() {
        return cartQuantity;
    }

    public void setCartQuantity(int cartQuantity) {
        this.cartQuantity = cartQuantity;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isLastOfSection() {
        return lastOfSection;
    }

    public void setLastOfSection(boolean lastOfSection) {
        this.lastOfSection = lastOfSection;
    }

    public boolean isAdding() {
        return isAdding;
    }

    public void setAdding(boolean adding) {
        isAdding = adding;
    }

    public boolean isDisplayAvisVerifie() {
        return displayAvisVerifie;
    }

    public void setDisplayAvisVerifie(boolean displayAvisVerifie) {
        this.displayAvisVerifie = displayAvisVerifie;
    }

    public double getAvgAvisVerifie() {
        return avgAvisVerifie;
    }

    public void setAvgAvisVerifie(double avgAvisVerifie) {
        this.avgAvisVerifie = avgAvisVerifie;
    }

    public int getCountAvisVerifie() {
        return countAvisVerifie;
    }

    public void setCountAvisVerifie(int countAvisVerifie) {
        this.countAvisVerifie = countAvisVerifie;
    }

    public int getKilojoules() {
        return kilojoules;
    }

    public void setKilojoules(int kilojoules) {
        this.kilojoules = kilojoules;
    }

    public JSONObject getNutritional() {
        return nutritional;
    }

    public void setNutritional(JSONObject nutritional) {
        this.nutritional = nutritional;
    }

    public String getIngredient1() {
        return ingredient1;
    }

    public void setIngredient1(String ingredient1) {
        this.ingredient1 = ingredient1;
    }

    public String getIngredient2() {
        return ingredient2;
    }

    public void setIngredient2(String ingredient2) {
        this.ingredient2 = ingredient2;
    }

    //Methods :
    public String pictureURL(Context context, SSPictureType pictureType, int idPicture) {
        // Builds base/product-id-suffix/name.extension, with the base from SSUtils and the suffix
        // and extension from the picture type; for id 42 and link "pizza" the path part is
        // product-42-suffix/pizza.extension. An id of 0 yields null, so callers must handle a
        // missing picture.
        if (idPicture == 0)
            return null;

        String imageBaseUrl = SSUtils.getSSAppBaseImageUrl(context);

        String pictureLink = imageBaseUrl;
        pictureLink += "/product-";
        pictureLink += idPicture;
        pictureLink += "-";
        pictureLink += pictureType.suffix();
        pictureLink += "/";

        // An empty link falls back to the fixed name "produit", so the URL always has a file
        // segment.
        if (!link.isEmpty())
            pictureLink += link;
        else
            pictureLink += "produit";

        pictureLink += ".";
        pictureLink += pictureType.extension();

        return pictureLink;
    }

    /**
     * Delegates with the main picture id; the 0 check repeats the one in the three-argument form,
     * so null comes back either way.
     */
    public String pictureURL(Context context, SSPictureType pictureType) {
        if (picture == 0)
            return null;

        return pictureURL(context, pictureType, picture);
    }

    /**
     * Same scheme as pictureURL but with the custom picture id, so the two images differ only in
     * the id segment.
     */
    public String customPictureURL(Context context, SSPictureType pictureType) {
        if (customPicture == 0)
            return null;

        return pictureURL(context, pictureType, customPicture);
    }

    /**
     * Returns prixTTCVae when the shared SSGeolocation reports isVae, else prixTTC; the choice is
     * made on every call, so the result follows any later change of that state.
     */
    public double prix() {
        if (SSGeolocation.shared().isVae())
            return prixTTCVae;
        return prixTTC;
    }

    /**
     * Returns the average to show, or null when display is off, the count does not exceed
     * minAvisVerifie, or the average rounded to one decimal is not above minAvgAvisVerifie.
     * Example: count 12, minimum 10, average 4.26, threshold 4.0 gives 12 > 10 and 4.3 > 4.0, so
     * 4.26 is returned; with count 10 it returns null.
     */
    public Double avisVerifie() {
        if (!displayAvisVerifie || countAvisVerifie <= minAvisVerifie)
            return null;
        // Scaling by 10 around Math.round rounds to one decimal: 4.25 becomes 42.5, rounds to 43,
        // then 4.3.
        double roundedAvg = ((double)Math.round(avgAvisVerifie * 10)) / 10;
        // The comparison uses the rounded value but the unrounded average is what gets returned.
        return roundedAvg > minAvgAvisVerifie ? avgAvisVerifie : null;
    }

}//end class SSProduit
