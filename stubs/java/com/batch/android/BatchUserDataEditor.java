package com.batch.android;

/*
 * Stand-in for com.batch.android.BatchUserDataEditor of the Batch SDK (not served by any registry
 * here): changes to the user data of Batch.User, which nothing reads here, so save() keeps none.
 */
public class BatchUserDataEditor {

    BatchUserDataEditor() {
    }

    public BatchUserDataEditor setLanguage(String language) {
        return this;
    }

    public BatchUserDataEditor setRegion(String region) {
        return this;
    }

    public BatchUserDataEditor setIdentifier(String identifier) {
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, String value) {
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, long value) {
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, boolean value) {
        return this;
    }

    public void save() {
    }
}
