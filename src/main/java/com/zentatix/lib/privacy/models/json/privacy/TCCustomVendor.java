package com.zentatix.lib.privacy.models.json.privacy;

import com.zentatix.lib.privacy.TCPrivacyConstants;

/**
 * A vendor defined in the client configuration, view type 5.
 */
public class TCCustomVendor extends TCVendor {

    @Override
    public boolean isCustomVendor() {
        return true;
    }

    /**
     * True when the category, or one of its sub categories, lists this vendor in its related
     * vendors.
     */
    public boolean containsCategory(TCCustomCategory category) {
        if (category.getRelated_vendors() != null && category.getRelated_vendors().contains(id)) {
            return true;
        }
        if (category.getSubcategories() != null) {
            for (TCCustomCategory subCategory : category.getSubcategories()) {
                if (containsCategory(subCategory)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getViewType() {
        return TCPrivacyConstants.CUSTOM_VENDOR_ELEMENT_VIEW_TYPE;
    }
}
