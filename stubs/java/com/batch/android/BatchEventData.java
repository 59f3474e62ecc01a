package com.batch.android;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for com.batch.android.BatchEventData of the Batch SDK (not served by any registry
 * here): the attributes of an event given to Batch.User.trackEvent.
 */
public class BatchEventData {

    private final Map<String, Object> attributes = new HashMap<>();

    public BatchEventData put(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public BatchEventData put(String key, long value) {
        attributes.put(key, value);
        return this;
    }

    public BatchEventData put(String key, double value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
