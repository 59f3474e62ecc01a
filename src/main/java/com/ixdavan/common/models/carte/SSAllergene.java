/*
 * An allergen keyword with an id and a picto string, which pictoText turns into a single
 * character.
 */
package com.ixdavan.common.models.carte;

public class SSAllergene extends SSKeyword {

    private int idAllergene;
    private String  picto;

    public SSAllergene() {
        super();
        idAllergene = 0;
        picto = "";
    }

    public int getIdAllergene() {
        return idAllergene;
    }

    public void setIdAllergene(int idAllergene) {
        this.idAllergene = idAllergene;
    }

    public String getPicto() {
        return picto;
    }

    public void setPicto(String picto) {
        this.picto = picto;
    }

    public String pictoText() {
        if ("".equals(this.picto)) {
            return "";
        }

        // picto is read as hexadecimal, so "41" gives 65 and the text "A". Non-hex text throws
        // NumberFormatException, and the char cast keeps only the low 16 bits.
        int unicode = Integer.parseInt(this.picto, 16);

        if (unicode > 0) {
            String ret = "";
            ret = ret + (char) unicode;
            return ret;
        }

        return "";
    }

}
