/*
 * Payment method record. It holds identifiers, a provider, flags for brand selection,
 * multi-payment use and fees, display texts for card entry and the payment outcome, and a picture
 * id. It travels between Android components as a Parcelable, where the Parcel constructor and
 * writeToParcel share one field order. It also builds its icon URL from the picture id and the
 * payment id.
 */
package com.ixdavan.common.models.commons;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixdavan.common.utils.SSUtils;

public class SSPaiement implements Parcelable {
    private int idPaiement;//integer,
    private String nom;//string,
    private String provider;//string
    private boolean ignoreBrandSelection;//boolean
    private boolean canUseInMultiPayment;//boolean
    private String cvcTitle;//string
    private String cvcLabel;//string
    private String unavailableCard;//string
    private String payWithoutSaveLabel;//string
    private String payWithoutSaveOnlyLabel;//string
    private String payAndSaveLabel;//string
    private String youWillBeRedirect;//string
    private String requireValidBrandMessage;//string
    private String confirmation;//string
    private String erreur;//string
    private String annulation;//string
    private int picture;//integer
    private boolean allowFees;//boolean

    /**
     * Defaults are 0 for the id and picture, "" for every text and false for every flag, so
     * getters on a freshly built object return no nulls and pictureURL returns null until a
     * picture is set.
     */
    public SSPaiement() {
        this.idPaiement = 0;
        this.nom = "";
        this.provider = "";
        this.ignoreBrandSelection = false;
        this.canUseInMultiPayment = false;
        this.cvcTitle = "";
        this.cvcLabel = "";
        this.unavailableCard = "";
        this.payWithoutSaveLabel = "";
        this.payWithoutSaveOnlyLabel = "";
        this.payAndSaveLabel = "";
        this.youWillBeRedirect = "";
        this.requireValidBrandMessage = "";
        this.confirmation = "";
        this.erreur = "";
        this.annulation = "";
        this.picture = 0;
        this.allowFees = false;
    }

    /**
     * The field order here must mirror writeToParcel exactly: one int, two strings, two flags,
     * eleven strings, one int and one flag. Inserting a field in only one of the two shifts every
     * later value.
     */
    protected SSPaiement(Parcel in) {
        idPaiement = in.readInt();
        nom = in.readString();
        provider = in.readString();
        // Flags are written as 1 or 0, so a stored 1 reads back as true and 0 as false.
        ignoreBrandSelection = in.readByte() != 0;
        canUseInMultiPayment = in.readByte() != 0;
        cvcTitle = in.readString();
        cvcLabel = in.readString();
        unavailableCard = in.readString();
        payWithoutSaveLabel = in.readString();
        payWithoutSaveOnlyLabel = in.readString();
        payAndSaveLabel = in.readString();
        youWillBeRedirect = in.readString();
        requireValidBrandMessage = in.readString();
        confirmation = in.readString();
        erreur = in.readString();
        annulation = in.readString();
        picture = in.readInt();
        allowFees = in.readByte() != 0;
    }

    public int getIdPaiement() {
        return idPaiement;
    }

    public void setIdPaiement(int idPaiement) {
        this.idPaiement = idPaiement;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public boolean isIgnoreBrandSelection() {
        return ignoreBrandSelection;
    }

    public void setIgnoreBrandSelection(boolean ignoreBrandSelection) {
        this.ignoreBrandSelection = ignoreBrandSelection;
    }

    public boolean isCanUseInMultiPayment() {
        return canUseInMultiPayment;
    }

    public void setCanUseInMultiPayment(boolean canUseInMultiPayment) {
        this.canUseInMultiPayment = canUseInMultiPayment;
    }

    public String getCvcTitle() {
        return cvcTitle;
    }

    public void setCvcTitle(String cvcTitle) {
        this.cvcTitle = cvcTitle;
    }

    public String getCvcLabel() {
        return cvcLabel;
    }

    public void setCvcLabel(String cvcLabel) {
        this.cvcLabel = cvcLabel;
    }

    public String getUnavailableCard() {
        return unavailableCard;
    }

    public void setUnavailableCard(String unavailableCard) {
        this.unavailableCard = unavailableCard;
    }

    public String getPayWithoutSaveLabel() {
        return payWithoutSaveLabel;
    }

    public void setPayWithoutSaveLabel(String payWithoutSaveLabel) {
        this.payWithoutSaveLabel = payWithoutSaveLabel;
    }

    public String getPayWithoutSaveOnlyLabel() {
        return payWithoutSaveOnlyLabel;
    }

    public void setPayWithoutSaveOnlyLabel(String payWithoutSaveOnlyLabel) {
        this.payWithoutSaveOnlyLabel = payWithoutSaveOnlyLabel;
    }

    public String getPayAndSaveLabel() {
        return payAndSaveLabel;
    }

    public void setPayAndSaveLabel(String payAndSaveLabel) {
        this.payAndSaveLabel = payAndSaveLabel;
    }

    public String getYouWillBeRedirect() {
        return youWillBeRedirect;
    }

    public void setYouWillBeRedirect(String youWillBeRedirect) {
        this.youWillBeRedirect = youWillBeRedirect;
    }

    public String getRequireValidBrandMessage() {
        return requireValidBrandMessage;
    }

    public void setRequireValidBrandMessage(String requireValidBrandMessage) {
        this.requireValidBrandMessage = requireValidBrandMessage;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public String getErreur() {
        return erreur;
    }

    public void setErreur(String erreur) {
        this.erreur = erreur;
    }

    public String getAnnulation() {
        return annulation;
    }

    public void setAnnulation(String annulation) {
        this.annulation = annulation;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public boolean isAllowFees() {
        return allowFees;
    }

    public void setAllowFees(boolean allowFees) {
        this.allowFees = allowFees;
    }

    /**
     * Example: picture 12 and idPaiement 3 give base + "/paymentmode-12-" + suffix + "/3." +
     * extension. Unlike SSMarque, the file name is the payment id rather than a brand name.
     */
    public String pictureURL(Context context, SSPictureType pictureType) {
        // Zero is the no-picture marker, so an object left at its defaults returns null here.
        if (this.picture ==0)
            return null;

        String urlString = SSUtils.getSSAppBaseImageUrl(context);

        // le nom de la ressource
        urlString = urlString + "/paymentmode-";
        urlString = urlString + this.picture;
        urlString = urlString + "-";
        // le suffixe de la taille
        urlString = urlString + pictureType.suffix();
        urlString = urlString + "/";
        urlString = urlString + String.valueOf(this.idPaiement);
        urlString = urlString + ".";
        // l'extension
        urlString = urlString + pictureType.extension();

        return urlString;
    }

    @Override
    public int describeContents() {
        // 0 declares that no special objects such as file descriptors are written into the Parcel.
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them, with flags sent as 1 or 0;
     * the flags parameter is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(idPaiement);
        parcel.writeString(nom);
        parcel.writeString(provider);
        parcel.writeInt(ignoreBrandSelection? 1 : 0);
        parcel.writeInt(canUseInMultiPayment? 1 : 0);
        parcel.writeString(cvcTitle);
        parcel.writeString(cvcLabel);
        parcel.writeString(unavailableCard);
        parcel.writeString(payWithoutSaveLabel);
        parcel.writeString(payWithoutSaveOnlyLabel);
        parcel.writeString(payAndSaveLabel);
        parcel.writeString(youWillBeRedirect);
        parcel.writeString(requireValidBrandMessage);
        parcel.writeString(confirmation);
        parcel.writeString(erreur);
        parcel.writeString(annulation);
        parcel.writeInt(picture);
        parcel.writeInt(allowFees ? 1 : 0);
    }

    /**
     * Android uses this to rebuild an SSPaiement, or an array of them, from a Parcel;
     * createFromParcel goes through the protected Parcel constructor.
     */
    public static final Creator<SSPaiement> CREATOR = new Creator<SSPaiement>() {
        @Override
        public SSPaiement createFromParcel(Parcel in) {
            return new SSPaiement(in);
        }

        @Override
        public SSPaiement[] newArray(int size) {
            return new SSPaiement[size];
        }
    };
}
