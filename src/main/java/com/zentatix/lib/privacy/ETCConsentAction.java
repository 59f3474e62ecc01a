package com.zentatix.lib.privacy;

/**
 * What the user did when the consent was saved.
 */
public enum ETCConsentAction {
    AcceptAll,
    RefuseAll,
    Save
}
