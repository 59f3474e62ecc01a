package com.batch.android;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for com.batch.android.BatchUserDataEditor of the Batch SDK (not served by any registry
 * here): changes to the user data of Batch.User, applied together by save().
 */
public class BatchUserDataEditor {

    private String language;
    private String region;
    private String identifier;
    private boolean identifierSet;
    private final Map<String, Object> attributes = new HashMap<>();

    BatchUserDataEditor() {
    }

    public BatchUserDataEditor setLanguage(String language) {
        this.language = language;
        return this;
    }

    public BatchUserDataEditor setRegion(String region) {
        this.region = region;
        return this;
    }

    /**
     * null removes the identifier.
     */
    public BatchUserDataEditor setIdentifier(String identifier) {
        this.identifier = identifier;
        identifierSet = true;
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, long value) {
        attributes.put(key, value);
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, double value) {
        attributes.put(key, value);
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, boolean value) {
        attributes.put(key, value);
        return this;
    }

    public void save() {
        if (language != null) {
            Batch.User.language = language;
        }
        if (region != null) {
            Batch.User.region = region;
        }
        if (identifierSet) {
            Batch.User.identifier = identifier;
        }
        Batch.User.attributes.putAll(attributes);
    }
}
