/*
 * Plain job record whose fields default to 0 or empty strings, with pictoText turning the stored
 * hexadecimal picto code into a one-character string for display.
 */
package com.ixdavan.common.models.cms;

public class SSJob {
    private int idJob;
    private String nom;
    private String description;
    private String picto;

    public SSJob(){
        this.idJob = 0;
        this.nom = "";
        this.description = "";
        this.picto = "";
    }

    public int getIdJob() {
        return idJob;
    }

    public void setIdJob(int idJob) {
        this.idJob = idJob;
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

    public String getPicto() {
        return picto;
    }

    public void setPicto(String picto) {
        this.picto = picto;
    }

    // picto est un code unicode en hexadécimal
    public String pictoText(){
        String picto = "";
        if ("".equals(this.picto))
        return picto;
        // The result is "" when picto is empty or parses to zero, and one char otherwise; for
        // example "41" parses to 65 and yields "A". Text that is not valid hex makes parseInt
        // throw NumberFormatException.
        int iconInt = Integer.parseInt(this.picto, 16);
        if (iconInt > 0)
            picto += (char)iconInt;

        return picto;
    }
}
