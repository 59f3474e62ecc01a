/*
 * Represents one IAB feature category: the constructor fills the inherited id, name and
 * description fields, and getCategoryType reports the feature type constant to its callers.
 */
package com.zentatix.lib.privacy.models.json.iab;

import com.zentatix.lib.privacy.TCPrivacyConstants;

public class IABFeature extends TCCategory {

    public IABFeature(Integer id, String name, String description, String descriptionLegal){
        this.id = id;
        this.name = name;
        this.description = description;
        this.descriptionLegal = descriptionLegal;
    }

    @Override
    public int getCategoryType() {
        return TCPrivacyConstants.TCCategory_IAB_FEATURE_TYPE;
    }
}
