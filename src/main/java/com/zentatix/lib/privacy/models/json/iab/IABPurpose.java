/*
 * Represents one IAB purpose category: the constructor fills the inherited id, name and
 * description fields, and getCategoryType reports the purpose type constant to its callers.
 */
package com.zentatix.lib.privacy.models.json.iab;

import com.zentatix.lib.privacy.TCPrivacyConstants;

public class IABPurpose extends TCCategory {

    public IABPurpose(Integer id, String name, String description, String descriptionLegal){
        this.id = id;
        this.name = name;
        this.description = description;
        this.descriptionLegal = descriptionLegal;
    }

    @Override
    public int getCategoryType() {
        return TCPrivacyConstants.TCCategory_IAB_PURPOSE_TYPE;
    }
}
