/*
 * Represents one IAB special feature category: the constructor fills the inherited id, name and
 * description fields, and getCategoryType reports the special feature type constant to its
 * callers.
 */
package com.zentatix.lib.privacy.models.json.iab;

import com.zentatix.lib.privacy.TCPrivacyConstants;

public class IABSpecialFeature extends TCCategory {


    public IABSpecialFeature(Integer id, String name, String description, String descriptionLegal){
        this.id = id;
        this.name = name;
        this.description = description;
        this.descriptionLegal = descriptionLegal;
    }

    @Override
    public int getCategoryType() {
        return TCPrivacyConstants.TCCategory_IAB_SPECIAL_FEATURE_TYPE;
    }
}
