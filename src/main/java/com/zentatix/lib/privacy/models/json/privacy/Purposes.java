/*
 * Holds the purposes-screen texts with getters only; each returns null when its field was never
 * set.
 */
package com.zentatix.lib.privacy.models.json.privacy;

/**
 * Texts at the top of the purposes screen.
 */
public class Purposes {

    private String title;
    private String content;
    private String privacy_policy_text;
    private String privacy_policy_url;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPrivacy_policy_text() {
        return privacy_policy_text;
    }

    public String getPrivacy_policy_url() {
        return privacy_policy_url;
    }
}
