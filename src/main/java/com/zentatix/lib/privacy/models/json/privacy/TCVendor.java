package com.zentatix.lib.privacy.models.json.privacy;

import com.zentatix.lib.privacy.models.ui.TCSettingsViewElement;

/**
 * Common base of IAB, Google and custom vendors. Vendors sort by id.
 */
public abstract class TCVendor extends TCSettingsViewElement implements Comparable<TCVendor> {

    protected Integer id;
    protected String name;
    protected String policyUrl;
    protected String deviceStorageDisclosureUrl;
    protected String disclosuresDomains;

    /** State of the vendor's switch in the privacy center. */
    private boolean consentSwitchChecked;
    /** True while the vendor's details row is shown. */
    private boolean detailsShown;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPolicyUrl() {
        return policyUrl;
    }

    public boolean isCustomVendor() {
        return false;
    }

    public boolean isConsentSwitchChecked() {
        return consentSwitchChecked;
    }

    public void setConsentSwitchChecked(boolean consentSwitchChecked) {
        this.consentSwitchChecked = consentSwitchChecked;
    }

    public boolean isDetailsShown() {
        return detailsShown;
    }

    public void setDetailsShown(boolean detailsShown) {
        this.detailsShown = detailsShown;
    }

    @Override
    public int compareTo(TCVendor o) {
        return getId().compareTo(o.getId());
    }
}
