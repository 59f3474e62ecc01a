package com.zentatix.lib.privacy;

/**
 * Stored value of one consent key: toString() gives the value kept in TCSharedPreferences.
 */
public enum ETCConsentType {
    TC_CONSENT_ACCEPTED("1"),
    TC_CONSENT_MANDATORY("2");

    private final String value;

    ETCConsentType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
