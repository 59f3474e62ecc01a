/*
 * Filter keyword that adds a numeric tag id, 0 until set, to the name and selection of SSKeyword.
 */
package com.ixdavan.common.models.carte;

public class SSTag extends SSKeyword {

    private int idTag;

    public SSTag() {
        super();
        idTag = 0;
    }

    public int getIdTag() {
        return idTag;
    }

    public void setIdTag(int idTag) {
        this.idTag = idTag;
    }
}
