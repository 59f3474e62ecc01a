package com.batch.android;

/*
 * Stand-in for com.batch.android.BatchMessage of the Batch SDK (not served by any registry here):
 * an in-app message, made from a push by Batch.onNewIntent; here only its text.
 */
public final class BatchMessage {

    private final String text;

    BatchMessage(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
