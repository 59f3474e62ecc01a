package com.ixdavan.common.utils;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: subclasses do their work in doInBackground and update the
 * UI in onPostExecute. startTask runs tasks in parallel on the thread pool, while execute() runs
 * them one after the other on the serial executor.
 */
public abstract class SSAsyncTask extends AsyncTask<Void, Void, Void> {

    public SSAsyncTask() {
        super();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    public void startTask() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
