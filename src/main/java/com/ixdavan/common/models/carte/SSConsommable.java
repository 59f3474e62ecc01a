/*
 * A product subtype for a consumable, identified by a type string taken from the CONSOMMABLE_TYPE_
 * constants. values() lists five of those constants as one quoted string, and key() maps the same
 * five to field names. The sixth constant, CONSOMMABLE_TYPE_AUTRES, is the default type and is
 * handled by neither method.
 */
package com.ixdavan.common.models.carte;

public class SSConsommable extends SSProduit {

    public static final String CONSOMMABLE_TYPE_BAGUETTES = "_BAGUETTES_";
    public static final String CONSOMMABLE_TYPE_SAUCE_SUCREE = "_SAUCE_SUCREE_";
    public static final String CONSOMMABLE_TYPE_SAUCE_SALEE = "_SAUCE_SALEE_";
    public static final String CONSOMMABLE_TYPE_GINGEMBRE = "_GINGEMBRE_";
    public static final String CONSOMMABLE_TYPE_WASABI = "_WASABI_";
    public static final String CONSOMMABLE_TYPE_AUTRES = "_CONSUMABLE_CATEGORY_ID_";

    /**
     * Builds a comma-separated list of the five named types, each in single quotes: '_BAGUETTES_',
     * '_SAUCE_SUCREE_', '_SAUCE_SALEE_', '_GINGEMBRE_', '_WASABI_'. CONSOMMABLE_TYPE_AUTRES is
     * left out, so a new type constant must be added both here and in key() to be included.
     */
    public static String values() {
        String ret = "'";
        ret = ret + CONSOMMABLE_TYPE_BAGUETTES;
        ret = ret + "'";
        ret = ret + ", '" + CONSOMMABLE_TYPE_SAUCE_SUCREE + "'";
        ret = ret + ", '" + CONSOMMABLE_TYPE_SAUCE_SALEE + "'";
        ret = ret + ", '" + CONSOMMABLE_TYPE_GINGEMBRE + "'";
        ret = ret + ", '" + CONSOMMABLE_TYPE_WASABI + "'";
        return ret;
    }



    private String type;
    private int quantiteOrigine;
    private int quantiteFree;
    private int quantiteMax;
    private String picto;

    public SSConsommable() {
        super();
        // A new consumable starts with the AUTRES type, for which key() returns "".
        type = CONSOMMABLE_TYPE_AUTRES;
        quantiteOrigine = 0;
        quantiteFree = 0;
        quantiteMax = 0;
        picto = "";
    }

    // Field name matching this consumable type, empty for other types
    public String key() {
        // contentEquals matches exactly and case-sensitively, so "_wasabi_" falls through to "". A
        // null type stored through setType throws NullPointerException here.
        if (this.type.contentEquals(CONSOMMABLE_TYPE_BAGUETTES)) {
            return "nbrbaguettes";
        } else if (this.type.contentEquals(CONSOMMABLE_TYPE_SAUCE_SUCREE)) {
            return "nbrsaucesucree";
        } else if (this.type.contentEquals(CONSOMMABLE_TYPE_SAUCE_SALEE)) {
            return "nbrsaucesalee";
        } else if (this.type.contentEquals(CONSOMMABLE_TYPE_GINGEMBRE)) {
            return "nbrgingembre";
        } else if (this.type.contentEquals(CONSOMMABLE_TYPE_WASABI)) {
            return "nbrwasabi";
        }

        return "";
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getQuantiteOrigine() {
        return quantiteOrigine;
    }

    public void setQuantiteOrigine(int quantiteOrigine) {
        this.quantiteOrigine = quantiteOrigine;
    }

    public int getQuantiteFree() {
        return quantiteFree;
    }

    public void setQuantiteFree(int quantiteFree) {
        this.quantiteFree = quantiteFree;
    }

    public int getQuantiteMax() {
        return quantiteMax;
    }

    public void setQuantiteMax(int quantiteMax) {
        this.quantiteMax = quantiteMax;
    }

    public String getPicto() {
        return picto;
    }

    public void setPicto(String picto) {
        this.picto = picto;
    }
}
