/*
 * A section header row in the settings list that holds one title and reports view type 0.
 */
package com.zentatix.lib.privacy.models.ui;

public class TCHeaderElement extends TCSettingsViewElement{

    private final String name;

    public TCHeaderElement(String title) {
        this.name = title;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getViewType() {
        // Uses a literal 0 rather than a shared constant.
        return 0;
    }
}
