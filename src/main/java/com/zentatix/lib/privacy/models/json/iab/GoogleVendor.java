package com.zentatix.lib.privacy.models.json.iab;

import com.zentatix.lib.privacy.TCPrivacyConstants;
import com.zentatix.lib.privacy.models.json.privacy.TCVendor;

/**
 * A Google ad technology provider of the Google ATP list, view type 4.
 */
public class GoogleVendor extends TCVendor {

    @Override
    public int getViewType() {
        return TCPrivacyConstants.GOOGLE_VENDOR_ELEMENT_VIEW_TYPE;
    }
}
