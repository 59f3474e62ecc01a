package com.zentatix.lib.privacy.models.ui;

import com.zentatix.lib.privacy.TCPrivacyConstants;
import com.zentatix.lib.privacy.models.json.iab.IABVendor;

/**
 * A settings list row for one IAB vendor's disclosures. It keeps the vendor it was given and
 * reports a fixed view type, which lets a list pick the matching layout.
 */
public class TCVendorDisclosuresViewElement extends TCSettingsViewElement {
    private final IABVendor vendor;

    public TCVendorDisclosuresViewElement(IABVendor v) {
        this.vendor = v;
    }

    public IABVendor getVendor() {
        return vendor;
    }

    @Override
    public int getViewType() {
        return TCPrivacyConstants.IAB_VENDOR_DISCLOSURE_ELEMENT_VIEW_TYPE;
    }
}
