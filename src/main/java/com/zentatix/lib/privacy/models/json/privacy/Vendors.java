/*
 * Holds the text strings and vendor definitions for a privacy vendors screen as a plain data
 * object with getters and setters. Fields that are never declared are collected in a separate
 * name-to-value map. The three definition fields can be read here but have no setters in this
 * class.
 */
package com.zentatix.lib.privacy.models.json.privacy;

import java.util.HashMap;
import java.util.Map;

public class Vendors {


    /**
     * Along with IABVendorsDef and googleVendorsDef, this field has only a getter here, so it
     * stays null unless something outside these setters writes it.
     */
    private String domainsDef;
    private String IABVendorsDef;

    public String getGoogleVendorsDef() {
        return googleVendorsDef;
    }

    private String googleVendorsDef;

    public String getIABVendorsDef() {
        return IABVendorsDef;
    }

    private String title;
    private String content;
    private String dropDownButton;
    private String privacyPolicyText;
    private String deviceStorageTitle;
    private String deviceStorageCookieLifetime;
    private String deviceStorageOther;
    private String deviceStorageCookies;

    /**
     * Starts empty rather than null, so callers can always add to it or loop over it without a
     * null check.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPrivacyPolicyText() {
        return privacyPolicyText;
    }

    public void setPrivacyPolicyText(String privacyPolicyText) {
        this.privacyPolicyText = privacyPolicyText;
    }

    /**
     * Returns the map itself, not a copy, so changes the caller makes are stored in this object.
     */
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Replaces any earlier value under the same name. HashMap also accepts null names and values.
     */
    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }

    public String getDeviceStorageTitle() {
        return deviceStorageTitle;
    }

    public void setDeviceStorageTitle(String deviceStorageTitle) {
        this.deviceStorageTitle = deviceStorageTitle;
    }

    public String getDeviceStorageCookieLifetime() {
        return deviceStorageCookieLifetime;
    }

    public void setDeviceStorageCookieLifetime(String deviceStorageCookieLifetime) {
        this.deviceStorageCookieLifetime = deviceStorageCookieLifetime;
    }

    public String getDeviceStorageOther() {
        return deviceStorageOther;
    }

    public void setDeviceStorageOther(String deviceStorageOther) {
        this.deviceStorageOther = deviceStorageOther;
    }

    public String getDeviceStorageCookies() {
        return deviceStorageCookies;
    }

    public void setDeviceStorageCookies(String deviceStorageCookies) {
        this.deviceStorageCookies = deviceStorageCookies;
    }

    public String getDomainsDef() {
        return domainsDef;
    }

    public String getDropDownButton() {
        return dropDownButton;
    }

    public void setDropDownButton(String dropDownButton) {
        this.dropDownButton = dropDownButton;
    }


}
