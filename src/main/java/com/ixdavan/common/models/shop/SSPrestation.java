/*
 * Holds a service entry with an id, a name, a primary flag and an icon code stored as a hex
 * string, which iconeText turns into a one-character string.
 */
package com.ixdavan.common.models.shop;

public class SSPrestation {
    private int idPrestation = 0;
    private String nom = "";
    private String icone = "";
    private boolean primaire = false;

    /**
     * Parses icone as base 16 and casts the result to a char: "41" gives 65, then "A". Empty input
     * or a non-positive value gives an empty string; non-hex text throws NumberFormatException.
     */
    public String iconeText() {
        if ("".equals(icone)) {
            return "";
        }
        int iconeValue = Integer.parseInt(icone, 16);
        if (iconeValue > 0) {
            char value = (char) iconeValue;

            String ret = "";
            ret += value;
            return ret;
        }
        return "";
    }

    public int getIdPrestation() {
        return idPrestation;
    }

    public void setIdPrestation(int idPrestation) {
        this.idPrestation = idPrestation;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getIcone() {
        return icone;
    }

    public void setIcone(String icone) {
        this.icone = icone;
    }

    public boolean isPrimaire() {
        return primaire;
    }

    public void setPrimaire(boolean primaire) {
        this.primaire = primaire;
    }
}
