package com.ixdavan.common.models.shop;

/**
 * Information message from the messages table. location says where the app shows it; time_mode
 * is "ponct" (shown between two dates) or "periodique" (shown on a weekly schedule).
 */
public class SSMessage {

    public static final String SSMessageLocationHomeTopBanner = "home_top_banner";
    public static final String SSMessageLocationListingTopBanner = "listing_top_banner";
    public static final String SSMessageLocationListingInfoBar = "listing_info_bar";

    public static final String SSMessageTimeModePonct = "ponct";
    public static final String SSMessageTimeModePeriodique = "periodique";

    private int idMessage = 0;
    private String titre = "";
    private String message = "";
    private String lien = "";
    private String location = "";

    public void setIdMessage(int idMessage) {
        this.idMessage = idMessage;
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

    public String getLien() {
        return lien;
    }

    public void setLien(String lien) {
        this.lien = lien;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
