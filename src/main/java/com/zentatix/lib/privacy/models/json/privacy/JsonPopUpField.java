/*
 * Holds the texts of the home screen with getters only and no setters. Each getter returns null
 * when its field was never set.
 */
package com.zentatix.lib.privacy.models.json.privacy;

/**
 * Texts of the home screen of the privacy center.
 */
public class JsonPopUpField {

    private String title;
    private String content;
    private String purposeTitle;
    private String specialPurposeTitle;
    private String featureTitle;
    private String specialFeatureTitle;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPurposeTitle() {
        return purposeTitle;
    }

    public String getSpecialPurposeTitle() {
        return specialPurposeTitle;
    }

    public String getFeatureTitle() {
        return featureTitle;
    }

    public String getSpecialFeatureTitle() {
        return specialFeatureTitle;
    }
}
