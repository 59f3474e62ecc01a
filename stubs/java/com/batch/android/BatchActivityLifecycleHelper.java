package com.batch.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/*
 * Stand-in for com.batch.android.BatchActivityLifecycleHelper of the Batch SDK (not served by any
 * registry here): the SDK follows activities through it; this one has no session to keep.
 */
public class BatchActivityLifecycleHelper implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
