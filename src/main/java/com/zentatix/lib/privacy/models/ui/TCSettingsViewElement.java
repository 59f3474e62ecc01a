package com.zentatix.lib.privacy.models.ui;

/**
 * One row of the privacy center lists. getViewType tells the row kind (TCPrivacyConstants
 * *_VIEW_TYPE).
 */
public abstract class TCSettingsViewElement {

    public abstract int getViewType();
}
