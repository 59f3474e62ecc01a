package com.zentatix.lib.privacy.models.json.iab;

import com.zentatix.lib.privacy.models.json.privacy.TCVendor;

/**
 * A Google ad technology provider of the Google ATP list, view type 4.
 */
public class GoogleVendor extends TCVendor {

    @Override
    public int getViewType() {
        return 4;
    }
}
