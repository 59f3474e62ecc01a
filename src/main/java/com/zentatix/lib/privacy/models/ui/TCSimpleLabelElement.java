/*
 * A plain text row in the settings list that holds its text and a style number for choosing how it
 * is shown.
 */
package com.zentatix.lib.privacy.models.ui;

import com.zentatix.lib.privacy.TCPrivacyConstants;

public class TCSimpleLabelElement extends TCSettingsViewElement{
    private String text;
    /**
     * Stays 0 when the one-argument constructor is used. The two-argument constructor replaces it.
     */
    private int viewStyle = 0;

    public TCSimpleLabelElement(int style, String text) {
        this.text = text;
        this.viewStyle = style;
    }

    public TCSimpleLabelElement(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getViewStyle() { return viewStyle; }

    @Override
    public int getViewType() {
        return TCPrivacyConstants.SIMPLE_LABEL_ELEMENT_VIEW_TYPE;
    }
}
