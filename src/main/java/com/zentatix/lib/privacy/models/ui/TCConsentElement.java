/*
 * Models one consent row in the privacy settings list, wrapping a category that may have a switch
 * and may have child rows nested below it. The explicit-consent flag can be set directly or read
 * from a stored string. The mandatory state is taken from the category instead of being stored
 * here.
 */
package com.zentatix.lib.privacy.models.ui;

import com.zentatix.lib.privacy.TCPrivacyConstants;
import com.zentatix.lib.privacy.models.json.iab.TCCategory;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomCategory;

import java.util.ArrayList;
import java.util.List;

public class TCConsentElement extends TCSettingsViewElement {

    private TCCategory cat;

    private boolean isExplicitlyConsented;
    private boolean hasConsentSwitch, isMandatoryConsentGiven;
    private List<TCConsentElement> subCategories;


    public TCConsentElement( TCCategory cat, boolean hasConsentSwitch) {
        this.hasConsentSwitch = hasConsentSwitch;
        // This flag is only ever set to false in the code shown.
        this.isMandatoryConsentGiven = false;
        this.cat = cat;
        this.subCategories = new ArrayList<>();
    }

    /**
     * Returns the live list, so changes to it affect this element's children.
     */
    public List<TCConsentElement> getSubElements() {
        return subCategories;
    }

    /**
     * Adds the child to the end of the list, keeping the order of the calls. The same element can
     * be added more than once.
     */
    public void addSubElement(TCConsentElement subCategory) {
        this.subCategories.add(subCategory);
    }

    public boolean doesHaveConsentSwitch() {
        return this.hasConsentSwitch;
    }

    public int getViewType() {
        return TCPrivacyConstants.CONSENT_ELEMENT_VIEW_TYPE;
    }

    public TCCategory getCategory() {
        return this.cat;
    }

    public boolean isExplicitlyConsented() {
        return this.isExplicitlyConsented;
    }

    public void setExplicitlyConsented(boolean explicitlyConsented) {
        this.isExplicitlyConsented = explicitlyConsented;
    }

    /**
     * Only the exact string "1" counts as consent. Null, "0", "true" or " 1" all give false.
     */
    public void setExplicitlyConsented(String sharedPreferenceValue) {
        this.isExplicitlyConsented = sharedPreferenceValue != null && sharedPreferenceValue.equals("1");
        }


    public boolean isMandatoryConsented() {
        // Only custom categories can be mandatory. Any other category type, or a null category,
        // gives false.
        if (cat != null && cat instanceof TCCustomCategory) {
            return ((TCCustomCategory) cat).isMandatory();
        } else
            return false;
    }
}
