package com.ixdavan.common.models.commons;

/**
 * One entry of the index shown above a paged web view.
 */
public class SSWebViewIndex {
    private String title = "";
    private boolean selected = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
