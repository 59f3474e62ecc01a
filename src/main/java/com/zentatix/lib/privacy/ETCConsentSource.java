package com.zentatix.lib.privacy;

/**
 * Which screen the consent was saved from.
 */
public enum ETCConsentSource {
    PrivacyCenter
}
