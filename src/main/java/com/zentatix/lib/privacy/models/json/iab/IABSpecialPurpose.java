/*
 * Represents one IAB special purpose category: the constructor fills the inherited id, name and
 * description fields, and getCategoryType reports the special purpose type constant to its
 * callers.
 */
package com.zentatix.lib.privacy.models.json.iab;

import com.zentatix.lib.privacy.TCPrivacyConstants;

public class IABSpecialPurpose extends TCCategory {

    public IABSpecialPurpose(Integer id, String name, String description, String descriptionLegal){
        this.id = id;
        this.name = name;
        this.description = description;
        this.descriptionLegal = descriptionLegal;
    }

    @Override
    public int getCategoryType() {
        return TCPrivacyConstants.TCCategory_IAB_SPECIAL_PURPOSE_TYPE;
    }
}
