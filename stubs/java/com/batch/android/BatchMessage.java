package com.batch.android;

/*
 * Stand-in for com.batch.android.BatchMessage of the Batch SDK (not served by any registry here):
 * an in-app message; none is ever made, see Batch.Messaging.
 */
public final class BatchMessage {

    private BatchMessage() {
    }
}
