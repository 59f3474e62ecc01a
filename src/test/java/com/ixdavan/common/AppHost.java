package com.ixdavan.common;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.menu.consentement.SSConsentementFragment;
import com.ixdavan.common.fragments.ouverture.SSOuvertureCompteConnexion;
import com.ixdavan.common.fragments.ouverture.SSSplashscreensFragment;
import com.ixdavan.common.fragments.ouverture.SSTutorielsFragment;
import com.ixdavan.common.sqlite.SSQueriesLibrary;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests what Android does for the app: creates the manifest's content providers (they
 * set up Firebase and Facebook), launches BaseActivity (the launcher) and runs the main looper while
 * the app's background tasks talk to the stand-in server.
 */
public final class AppHost {

    private AppHost() {
    }

    public static StubServer startServer() throws Exception {
        // A new server knows no one: the app starts signed out, as a new process would, though
        // Robolectric keeps the app's statics from the previous test. Its bus is new too: the
        // previous test's screens, never destroyed, would still get the carts and customers posted.
        SSWebServices.customerConnected = false;
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        return StubServer.start(443);
    }

    /**
     * Ends a test as the app's process would end: no background task left to post into the next
     * test's main looper, then the server stopped.
     */
    public static void stop(StubServer server) {
        try {
            settle();
        } finally {
            server.stop();
        }
    }

    /**
     * Waits until the app's background tasks are over and their results are on the screen. The
     * loader alone doesn't tell: the tasks share it, and the first to end hides it.
     */
    public static void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the app's background tasks", () -> {
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) return false;
            shadowOf(Looper.getMainLooper()).idle();
            return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
        });
    }

    /** Stores the French site as SSCountriesFragment does when the user picks it (the J3 choice, on an earlier start). */
    public static void chooseFrance() {
        Application app = RuntimeEnvironment.getApplication();
        SSUtils.setSharedPreferenceValue(app, app.getString(R.string.SSBaseUrlKey), "https://www.ixdavan.fr");
        SSUtils.setSharedPreferenceValue(app, app.getString(R.string.SSLanguageKey), "fr");
        SSUtils.setSharedPreferenceValue(app, app.getString(R.string.SSCountryKey), "fr");
        SSQueriesLibrary.open(app);
        SSSetupDAO.saveLangues(app, new JSONArray().put("fr").put("en"));
    }

    /** A returning user's start, signed out: the French site chosen, then on to the carte as the user would. */
    public static BaseActivity launchToCarte() throws Exception {
        chooseFrance();
        BaseActivity activity = launch(null).get();
        toCarte(activity);
        return activity;
    }

    /**
     * Passes the onboarding screens as a user would: consent accepted, login skipped, tutorials and
     * splashscreen skipped; then waits for the carte's data.
     */
    public static void toCarte(BaseActivity activity) {
        // Each screen is tapped once, as a user would while its loader turns.
        Set<SSFragmentParent> tapped = Collections.newSetFromMap(new IdentityHashMap<>());
        waitFor("the carte", () -> {
            SSFragmentParent top = top(activity);
            if (tapped.contains(top)) return false;
            if (top instanceof SSConsentementFragment) click(activity, R.id.consentementAccepterButton, tapped);
            else if (top instanceof SSOuvertureCompteConnexion) click(activity, R.id.ignorerButton, tapped);
            else if (top instanceof SSTutorielsFragment) click(activity, R.id.tutorielsIgnorerButton, tapped);
            else if (top instanceof SSSplashscreensFragment) click(activity, R.id.ignorerBanierreButton, tapped);
            return top instanceof SSCarteFragment;
        });
        settle();
    }

    private static void click(BaseActivity activity, int id, Set<SSFragmentParent> tapped) {
        View view = shown(top(activity).getView(), id);
        if (view == null) return;
        tapped.add(top(activity));
        view.performClick();
    }

    /** The first view with this id that the user can see (a pager's pages may hold the same id, hidden). */
    public static View shown(View root, int id) {
        if (root == null || !root.isShown()) return null;
        if (root.getId() == id) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether the user sees the whole view: shown, laid out at a size, and none of it cut off by its parents or the window. */
    public static boolean wholeOnScreen(View view) {
        Rect seen = new Rect();
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(seen)
                && seen.width() == view.getWidth() && seen.height() == view.getHeight();
    }

    /** A finger put on the view's middle, where it is on screen, held that many milliseconds, then lifted. */
    public static void touch(View view, long holdMillis) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, Math.max(SystemClock.uptimeMillis(), down + 50), MotionEvent.ACTION_UP, x, y, 0));
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<BaseActivity> launch(Uri uri) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uri != null) intent = new Intent(Intent.ACTION_VIEW, uri);
        return Robolectric.buildActivity(BaseActivity.class, intent).setup();
    }

    /** Runs the main looper, its clock going with real time (animations end), until the condition holds, for at most 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper one message at a time until the condition holds, for at most 20 s: to act while a screen is still loading. */
    public static void stepUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** The screen on top of the app's own fragment stack. */
    public static SSFragmentParent top(BaseActivity activity) {
        return activity.historyFragment.isEmpty() ? null : activity.historyFragment.get(activity.historyFragment.size() - 1);
    }

    public static void waitForScreen(BaseActivity activity, Class<?> screen) {
        try {
            waitFor(screen.getSimpleName(), () -> screen.isInstance(top(activity)));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; on top: " + top(activity) + "; last alert: " + alertMessage());
        }
    }

    /** The message of the last alert the app showed, or "" for none. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The message of the alert the app shows now, which is then closed. */
    public static String closeAlert() {
        waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * The downloads and media apps' documents, as the file picker hands them back: raw:<path>,
     * image:<path>; each opens the file at that path.
     */
    public static class Documents extends ContentProvider {
        /** The uri the picker gives for the file: a picture's in the media documents, another's in the downloads. */
        public static Uri uri(File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            return Uri.parse((type != null && type.startsWith("image/") ? "content://com.android.providers.media.documents/document/image%3A"
                    : "content://com.android.providers.downloads.documents/document/raw%3A") + Uri.encode(file.getAbsolutePath()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath().replaceFirst("^/document/\\w+:", "")), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return URLConnection.guessContentTypeFromName(uri.getPath());
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
