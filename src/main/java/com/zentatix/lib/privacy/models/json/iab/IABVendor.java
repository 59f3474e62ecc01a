/*
 * Holds one vendor entry from the IAB list with its purpose, special purpose, feature and special
 * feature id lists. containsCategory lets a TCCategory filter match vendors by checking the list
 * that fits the category's type. applyPublisherRestriction edits the purposes list in place, so
 * getPurposes and getComputedPurposes see the change afterwards. Id, name and the policy and
 * storage URLs are fields of the TCVendor base.
 */
package com.zentatix.lib.privacy.models.json.iab;

import com.zentatix.lib.privacy.TCPrivacyConstants;
import com.zentatix.lib.privacy.models.json.privacy.TCVendor;

import java.util.ArrayList;
import java.util.List;

public class IABVendor extends TCVendor {

    /**
     * Id lists stay null until set; containsCategory treats a null list as no match, but
     * getComputedPurposes and applyPublisherRestriction need purposes to be non-null.
     */
    private List<Integer> purposes = null;
    private List<Integer> specialPurposes = null;
    private List<Integer> features = null;
    private List<Integer> specialFeatures = null;

    private String deletedDate;
    /**
     * Purposes claimed on legitimate interest; containsCategory counts a purpose filter as matched
     * when its id appears here, even if it is absent from purposes.
     */
    private List<Integer> legIntPurposes = null;
    private Long cookieMaxAgeSeconds;
    private String usesNonCookieAccess;

    private VendorDisclosures disclosures;

    public VendorDisclosures getDisclosures(){return this.disclosures;}
    public void setDisclosures(VendorDisclosures disclosures){this.disclosures = disclosures;}

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns a fresh ArrayList copy of purposes, so callers can change it without touching the
     * vendor's own list; purposes must be set first, because addAll rejects null.
     */
    public List<Integer> getComputedPurposes() {
        List<Integer> computedPurposes = new ArrayList<>();
        computedPurposes.addAll(this.purposes);
        return computedPurposes;
    }

    public List<Integer> getPurposes() {
        return purposes;
    }

    public void setPurposes(List<Integer> purposes) {
        this.purposes = purposes;
    }

    public List<Integer> getSpecialPurposes() {
        return specialPurposes;
    }

    public void setSpecialPurposes(List<Integer> specialPurposes) {
        this.specialPurposes = specialPurposes;
    }

    public List<Integer> getFeatures() {
        return features;
    }

    public void setFeatures(List<Integer> features) {
        this.features = features;
    }

    public List<Integer> getSpecialFeatures() {
        return specialFeatures;
    }

    public void setSpecialFeatures(List<Integer> specialFeatures) {
        this.specialFeatures = specialFeatures;
    }

    public String getPolicyUrl() {
        return policyUrl;
    }

    public void setPolicyUrl(String policyUrl) {
        this.policyUrl = policyUrl;
    }

    @Override
    public int getViewType() {
        return TCPrivacyConstants.IAB_VENDOR_ELEMENT_VIEW_TYPE;
    }

    public String getDeletedDate() {
        return deletedDate;
    }

    public void setDeletedDate(String deletedDate) {
        this.deletedDate = deletedDate;
    }

    public List<Integer> getLegIntPurposes() {
        return legIntPurposes;
    }

    public Long getCookieMaxAgeSeconds() {
        return cookieMaxAgeSeconds;
    }

    public void setCookieMaxAgeSeconds(Long cookieMaxAgeSeconds) {
        this.cookieMaxAgeSeconds = cookieMaxAgeSeconds;
    }

    public String getUsesNonCookieAccess() {
        return usesNonCookieAccess;
    }

    public void setUsesNonCookieAccess(String usesNonCookieAccess) {
        this.usesNonCookieAccess = usesNonCookieAccess;
    }

    /**
     * Edits this.purposes itself rather than a copy, so the List passed to setPurposes sees the
     * change; any value other than 0, 1 and 2 leaves it untouched.
     */
    public void applyPublisherRestriction(int id, int restrictionValue) {

        // Restrictions 0 and 2 drop the purpose, 1 adds it
        switch (restrictionValue){
            case 0:
            case 2:
                if(this.purposes.contains(id)) {
                    // The position is looked up first because remove(int) removes by index: with
                    // purposes [1, 3, 7] and id 3, indexOf gives 1 and the list becomes [1, 7],
                    // whereas remove(3) would target position 3 and fail.
                    int purposeIndex = this.purposes.indexOf(id);
                    this.purposes.remove(purposeIndex);
                }

                break;
            case 1:
                // Adds only when absent, so repeating the same restriction never creates duplicate
                // ids.
                if(!this.purposes.contains(id)) {
                    this.purposes.add(id);
                }
                break;
            default:
                break;
        }

    }

    public String getDeviceStorageDisclosureUrl() {
        return deviceStorageDisclosureUrl;
    }

    public void setDeviceStorageDisclosureUrl(String deviceStorageDisclosureUrl) {
        this.deviceStorageDisclosureUrl = deviceStorageDisclosureUrl;
    }

    public String getDisclosuresDomains() {
        return disclosuresDomains;
    }

    public void setDisclosuresDomains(String disclosuresDomains) {
        this.disclosuresDomains = disclosuresDomains;
    }

    /**
     * A purpose filter matches through either purposes or legIntPurposes; each other IAB type
     * checks only its own list, and a category type not listed in the switch returns false.
     */
    public boolean containsCategory(TCCategory filterCategory) {

        switch (filterCategory.getCategoryType()) {
            case TCPrivacyConstants.TCCategory_IAB_PURPOSE_TYPE:
                return (this.purposes !=null && this.purposes.contains(filterCategory.getId()))
                        || (this.legIntPurposes!=null && this.legIntPurposes.contains(filterCategory.getId()));
            case TCPrivacyConstants.TCCategory_IAB_SPECIAL_PURPOSE_TYPE:
                return this.specialPurposes !=null && this.specialPurposes.contains(filterCategory.getId());
            case TCPrivacyConstants.TCCategory_IAB_FEATURE_TYPE:
                return this.features!=null && this.features.contains(filterCategory.getId());
            case TCPrivacyConstants.TCCategory_IAB_SPECIAL_FEATURE_TYPE:
                return this.specialFeatures!=null && this.specialFeatures.contains(filterCategory.getId());

        }
        return false;
    }

}
