package com.ixdavan.common.models.shop;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.Marker;
import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSFormatters;

import java.util.Comparator;

/**
 * Shop from the shops table. type is 0 for a shop, 1 for a corner and 2 for a travel retail.
 * horaire holds the hours of the day the shop was read for and is never null. marker, selected,
 * closed and distance are screen state only.
 */
public class SSShop {
    private int idShop = 0;
    private String nom = "";
    private String adresse = "";
    private String ville = "";
    private String postcode = "";
    private String telephone = "";
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private int type = 0;
    private boolean comein = false;
    private SSHoraire horaire = new SSHoraire();

    private Marker marker;
    private boolean selected = false;
    private boolean closed = false;
    /**
     * Metres from the location given to initDistance; Float.MAX_VALUE until then.
     */
    private float distance = Float.MAX_VALUE;

    public SSShop() {
    }

    /**
     * Copies every field; the SSHoraire and the marker are shared with the original.
     */
    public SSShop(SSShop shop) {
        this.idShop = shop.idShop;
        this.nom = shop.nom;
        this.adresse = shop.adresse;
        this.ville = shop.ville;
        this.postcode = shop.postcode;
        this.telephone = shop.telephone;
        this.latitude = shop.latitude;
        this.longitude = shop.longitude;
        this.type = shop.type;
        this.comein = shop.comein;
        this.horaire = shop.horaire;
        this.marker = shop.marker;
        this.selected = shop.selected;
        this.closed = shop.closed;
        this.distance = shop.distance;
    }

    public int getIdShop() {
        return idShop;
    }

    public void setIdShop(int idShop) {
        this.idShop = idShop;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getAdresse() {
        return adresse;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public String getVille() {
        return ville;
    }

    public void setVille(String ville) {
        this.ville = ville;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isComein() {
        return comein;
    }

    public void setComein(boolean comein) {
        this.comein = comein;
    }

    public SSHoraire getHoraire() {
        return horaire;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * "12 rue X, Paris".
     */
    public String getAdresseWithCity() {
        return adresse + ", " + ville;
    }

    /**
     * Street on the first line, postcode and city on the second.
     */
    public String getAdresseComplete() {
        return adresse + "\n" + postcode + " " + ville;
    }

    /**
     * getAdresseComplete plus a third line with the name of the app's current country, when set.
     */
    public String getAdresseCompleteWithCountry() {
        String country = SSFormatters.getLocaleCountryName();
        if (country.length() == 0) {
            return getAdresseComplete();
        }
        return getAdresseComplete() + "\n" + country;
    }

    public String horaireText(Context context) {
        return horaire.getText(context);
    }

    /**
     * The brand text followed by the kind of shop; the detail screen sets the part after the brand
     * text in the black face.
     */
    public String typeText(Context context) {
        int typeRes;
        if (type == 1) {
            typeRes = R.string.shop_type_corner;
        } else if (type == 2) {
            typeRes = R.string.shop_type_travel_retail;
        } else {
            typeRes = R.string.shop_type_shop;
        }
        return context.getString(R.string.ixdavan_black) + " " + context.getString(typeRes);
    }

    /**
     * Colour resource of the logo, matching the map pins: light on a black shop, black otherwise.
     */
    public int color() {
        return (type == 0) ? R.color.ss_color_light : android.R.color.black;
    }

    /**
     * Colour resource behind the logo: black for a shop, light for a corner, white for a travel
     * retail.
     */
    public int backgroundColor() {
        if (type == 1) {
            return R.color.ss_color_light;
        }
        if (type == 2) {
            return android.R.color.white;
        }
        return android.R.color.black;
    }

    public void initDistance(Location location) {
        Location shopLocation = new Location("");
        shopLocation.setLatitude(latitude);
        shopLocation.setLongitude(longitude);
        distance = location.distanceTo(shopLocation);
    }

    /**
     * Nearest first, by the distance set with initDistance.
     */
    public static class SSShopDistanceComparator implements Comparator<SSShop> {
        @Override
        public int compare(final SSShop s1, final SSShop s2) {
            return Float.compare(s1.distance, s2.distance);
        }
    }
}
