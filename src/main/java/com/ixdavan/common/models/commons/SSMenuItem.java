package com.ixdavan.common.models.commons;

/**
 * Side menu entry. target is "_self" (default), "_blank" or "_top", as for an HTML link.
 */
public class SSMenuItem {
    private int idMenuItem = 0;
    private String label = "";
    private String deeplink = "";
    private String target = "_self";

    public void setIdMenuItem(int idMenuItem) {
        this.idMenuItem = idMenuItem;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
