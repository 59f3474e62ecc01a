/*
 * Wraps one TCVendor as a privacy center list row whose view type is the vendor drop-down
 * constant, so the list can give it the details layout.
 */
package com.zentatix.lib.privacy.models.ui;

import com.zentatix.lib.privacy.TCPrivacyConstants;
import com.zentatix.lib.privacy.models.json.privacy.TCVendor;

/**
 * Details row shown below a vendor, view type 6.
 */
public class TCVendorDropDownViewElement extends TCSettingsViewElement {
    private final TCVendor vendor;

    public TCVendorDropDownViewElement(TCVendor vendor) {
        this.vendor = vendor;
    }

    public TCVendor getVendor() {
        return vendor;
    }

    @Override
    public int getViewType() {
        return TCPrivacyConstants.IAB_VENDOR_DROP_DOWN_ELEMENT_VIEW_TYPE;
    }
}
