/*
 * Payment brand record passed between Android components as a Parcelable, which can also build its
 * logo URL. pictureURL returns null when no picture is set. Otherwise it normalises the brand into
 * a file name and appends it after the picture id and size suffix.
 */
package com.ixdavan.common.models.commons;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixdavan.common.utils.SSUtils;

public class SSMarque implements Parcelable {
    private int idMarque = 0;//integer,
    private int idPaiement = 0;//integer,
    private String nom = "";//string,
    private String brand = "";//string
    private int picture = 0;//integer
    private boolean directlink = false;//boolean

    public SSMarque() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field needs
     * the same change in both places, or every later value is read into the wrong field.
     */
    protected SSMarque(Parcel in) {
        idMarque = in.readInt();
        idPaiement = in.readInt();
        nom = in.readString();
        brand = in.readString();
        picture = in.readInt();
        directlink = in.readByte() != 0;
    }

    public int getIdMarque() {
        return idMarque;
    }

    public void setIdMarque(int idMarque) {
        this.idMarque = idMarque;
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

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public String pictureURL(Context context, SSPictureType pictureType) {
        if (this.picture == 0)
            return null;

        // Lower-cases the brand, turns spaces, slashes and parentheses into underscores and turns
        // ü into u; for example "A/B (x)" becomes "a_b__x_".
        String lowerCaseBrand = this.getBrand().toLowerCase().replace(" ", "_").replace("/", "_").replace("ü", "u").replace("(", "_").replace(")", "_");
        String urlString = SSUtils.getSSAppBaseImageUrl(context);

        // le nom de la ressource
        urlString += "/paymentbrand-";
        // Resulting shape: base + "/paymentbrand-" + picture + "-" + suffix + "/" + normalised
        // brand + "." + extension.
        urlString += this.picture;
        urlString += "-";
        // le suffixe de la taille
        urlString += pictureType.suffix();
        urlString += "/";
        urlString += lowerCaseBrand;
        urlString += ".";
        // l'extension
        urlString += pictureType.extension();

        return urlString;
    }

    public boolean isDirectlink() {
        return directlink;
    }

    public void setDirectlink(boolean directlink) {
        this.directlink = directlink;
    }

    @Override
    public int describeContents() {
        // 0 declares that no special objects such as file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(idMarque);
        parcel.writeInt(idPaiement);
        parcel.writeString(nom);
        parcel.writeString(brand);
        parcel.writeInt(picture);
        parcel.writeInt(this.directlink? 1 : 0);
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel; createFromParcel delegates
     * to the protected Parcel constructor.
     */
    public static final Creator<SSMarque> CREATOR = new Creator<SSMarque>() {
        @Override
        public SSMarque createFromParcel(Parcel in) {
            return new SSMarque(in);
        }

        @Override
        public SSMarque[] newArray(int size) {
            return new SSMarque[size];
        }
    };
}
