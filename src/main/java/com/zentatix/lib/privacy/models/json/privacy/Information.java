/*
 * Holds the information block of the privacy configuration: vendor id lists kept as
 * comma-separated strings, update and version texts, and a consent duration in months that can be
 * set from either a number or a string.
 */
package com.zentatix.lib.privacy.models.json.privacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Information {

    private String vendors;
    private String google_vendors;
    private String update;
    private String version;
    private Long consentDurationInMonths;

    /**
     * Splits on commas without trimming, so "12,34" yields ["12", "34"] while "12, 34" keeps a
     * leading space; a missing or empty value gives an empty list, whereas getVendorList returns
     * null for the same case.
     */
    public List<String> getGoogle_vendors() {
        if(google_vendors != null && !google_vendors.isEmpty()) {
            return Arrays.asList(google_vendors.split(","));
        } else {
            return new ArrayList<String>();
        }
    }

    public void setGoogle_vendors(String google_vendors) {
        this.google_vendors = google_vendors;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVendors(String vendors) {
        this.vendors = vendors;
    }

    public List<String> getVendorList() {
        if(vendors != null && !vendors.isEmpty()) {
            return Arrays.asList(vendors.split(","));
        } else {
            return null;
        }
    }

    public Long getConsentDurationInMonths() {
        return consentDurationInMonths;
    }

    /**
     * Unboxing means a null Integer throws here, and the String overload throws
     * NumberFormatException for text that is not a whole number.
     */
    public void setConsentDurationInMonths(Integer consentDurationInMonths){
        this.consentDurationInMonths = (long)consentDurationInMonths;
    }


    public void setConsentDurationInMonths(String consentDurationInMonths){
        this.consentDurationInMonths = Long.parseLong(consentDurationInMonths);
    }

}
