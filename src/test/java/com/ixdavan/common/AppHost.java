package com.ixdavan.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.SSFragmentParent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests what Android does for the app: creates the manifest's content provider that
 * sets up Firebase, launches BaseActivity (the launcher) and runs the main looper while the app's
 * background tasks talk to the stand-in server.
 */
public final class AppHost {

    private AppHost() {
    }

    public static StubServer startServer() throws Exception {
        return StubServer.start(443);
    }

    public static ActivityController<BaseActivity> launch(Uri uri) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ixdavan.common.firebaseinitprovider");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uri != null) intent = new Intent(Intent.ACTION_VIEW, uri);
        return Robolectric.buildActivity(BaseActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The screen on top of the app's own fragment stack. */
    public static SSFragmentParent top(BaseActivity activity) {
        return activity.historyFragment.isEmpty() ? null : activity.historyFragment.get(activity.historyFragment.size() - 1);
    }

    public static void waitForScreen(BaseActivity activity, Class<?> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(top(activity)));
    }
}
