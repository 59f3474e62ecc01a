package com.zentatix.lib.privacy.models.json.privacy;

import java.util.List;

/**
 * Colours of the privacy center and the order of its sections ("custom" first or "iab" first).
 */
public class Customisation {

    private JsonButtonField button;
    private JsonButtonField content;
    private List<String> order;

    public JsonButtonField getButton() {
        return button;
    }

    public JsonButtonField getContent() {
        return content;
    }

    public List<String> getOrder() {
        return order;
    }
}
