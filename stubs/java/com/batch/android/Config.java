package com.batch.android;

/*
 * Stand-in for com.batch.android.Config of the Batch SDK (not served by any registry here): the
 * configuration given to Batch.setConfig.
 */
public class Config {

    public Config(String apiKey) {
    }
}
