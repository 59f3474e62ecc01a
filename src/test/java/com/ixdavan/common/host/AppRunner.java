package com.ixdavan.common.host;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.SSFragmentParent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app by hand, as a user would, on the stand-in server: launches BaseActivity as Android
 * does, plays the steps of the file given by -Dsteps, and after each step prints what the screen
 * shows and saves it as target/screens/NN-step.png. Steps, one a line (# starts a comment):
 * tap ID-NAME or TEXT, type ID-NAME TEXT, back, open URI, wait [SECONDS or ScreenClass], screen.
 * Run: mvn -B test -Dtest=AppRunner -Dsteps=src/test/resources/steps/first-start.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;
    private int shot;
    private long lastBusy;
    private int frames;

    @Test
    public void run() throws Exception {
        // Frames are drawn as on a device: view animations run and end, and PixelCopy gives the last frame.
        System.setProperty("robolectric.useRealDrawTraversals", "true");
        String steps = System.getProperty("steps");
        List<String> lines = steps == null ? Collections.singletonList("wait") : Files.readAllLines(Paths.get(steps));
        File dir = new File("target/screens");
        dir.mkdirs();
        for (File old : dir.listFiles()) old.delete();
        StubServer server = AppHost.startServer();
        try {
            controller = AppHost.launch(null);
            activity = controller.get();
            activity.getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(() -> frames++);
            until(1, null, () -> false);
            print("launch");
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("\n> " + line);
                boolean ok = step(line.split("\\s+", 3));
                print(line);
                if (!ok) throw new AssertionError("step failed: " + line);
            }
        } finally {
            server.stop();
            System.clearProperty("robolectric.useRealDrawTraversals");
        }
    }

    private boolean step(String[] w) {
        switch (w[0]) {
            case "tap":
                View view = find(w.length > 2 ? w[1] + " " + w[2] : w[1]);
                if (view == null) return false;
                int[] xy = new int[2];
                view.getLocationInWindow(xy);
                float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                break;
            case "type":
                View field = find(w[1]);
                if (!(field instanceof EditText)) return false;
                field.requestFocus();
                ((EditText) field).setText(w.length > 2 ? w[2] : "");
                break;
            case "back":
                Dialog dialog = dialog();
                View window = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "open":
                // A singleTask activity on top is paused, gets onNewIntent, then resumes.
                controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1]))).resume();
                break;
            case "wait":
                if (w.length == 1) return until(60, "end of the background work", () -> !busy());
                if (w[1].matches("\\d+")) return !until(Integer.parseInt(w[1]), null, () -> false); // the N seconds go by
                return until(60, w[1], () -> shown(top()) && top().getClass().getSimpleName().equals(w[1]));
            case "screen":
                return true;
            default:
                System.out.println("unknown step " + w[0]);
                return false;
        }
        // What the user sees next: a new screen on top, else the screen a second later.
        SSFragmentParent before = top();
        until(1, null, () -> top() != before && shown(top()));
        return true;
    }

    /** The fragment's view is in the window, in front of the others in its container. */
    private boolean shown(SSFragmentParent fragment) {
        View view = fragment == null ? null : fragment.getView();
        if (view == null || !view.isAttachedToWindow()) return false;
        ViewGroup container = (ViewGroup) view.getParent();
        return container.getChildAt(container.getChildCount() - 1) == view;
    }

    /** An AsyncTask running or queued less than 200 ms ago, or a message due on the main looper (its result). */
    private boolean busy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) lastBusy = System.nanoTime();
        return System.nanoTime() - lastBusy < 200_000_000L || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * Runs the main looper, its clock going with the real one, until the condition holds or the
     * seconds are over. The condition is checked after each message, so no screen is missed.
     */
    private boolean until(int seconds, String what, BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                if (condition.getAsBoolean()) return true;
            }
            if (condition.getAsBoolean()) return true;
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (what != null) System.out.println("(no " + what + " in " + seconds + " s)");
        return false;
    }

    private SSFragmentParent top() {
        return AppHost.top(activity);
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The views on screen: the activity's, those of the top fragment only (not those under it or leaving), then a showing dialog's. */
    private List<View> visible() {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        if (dialog() != null) collect(dialog().getWindow().getDecorView(), views);
        return views;
    }

    private void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != top() && fragment.getView() == view) return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    /** The topmost view on screen with that id name, else with that text; a showing dialog takes all touches. */
    private View find(String name) {
        View found = null;
        List<View> views = visible();
        if (dialog() != null) views = views.subList(views.indexOf(dialog().getWindow().getDecorView()), views.size());
        for (View view : views) {
            if (name.equals(idName(view)) || view instanceof TextView && name.contentEquals(((TextView) view).getText())) found = view;
        }
        if (found == null) System.out.println("no view " + name + (dialog() != null ? " in the dialog" : " on screen"));
        return found;
    }

    private String idName(View view) {
        try {
            // Ids made in code (View.generateViewId) name no resource.
            return view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private void print(String step) throws Exception {
        // What the screen shows is the last frame drawn: a pending change is drawn first.
        View decor = activity.getWindow().getDecorView();
        int drawn = frames;
        if (decor.isDirty() || decor.isLayoutRequested()) until(1, null, () -> frames > drawn);
        List<String> stack = new ArrayList<>();
        for (SSFragmentParent fragment : activity.historyFragment) stack.add(fragment.getClass().getSimpleName());
        System.out.println("screen: " + (top() == null ? "-" : top().getClass().getSimpleName()) + "   stack: " + stack);
        for (View view : visible()) {
            String id = idName(view);
            String line = view.getClass().getSimpleName() + (id == null ? "" : " " + id);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                if (text.length() == 0 && id == null) continue;
                String shown = text.getText().toString().replace("\n", "\\n");
                line += " \"" + (shown.length() > 160 ? shown.substring(0, 160) + "..." : shown) + "\"";
                if (view instanceof EditText && text.length() == 0 && text.getHint() != null) line += " (hint \"" + text.getHint() + "\")";
                if (view instanceof CompoundButton) line += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
            } else if (id == null || view instanceof ViewGroup && !view.isClickable()) {
                continue;
            }
            System.out.println("  " + line + (view == activity.getCurrentFocus() ? " (focused)" : ""));
        }
        if (dialog() != null) System.out.println("  (dialog " + dialog().getClass().getSimpleName() + " showing)");
        File png = new File("target/screens", String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "-")));
        // The window's last frame, as the device's renderer drew it; a showing dialog drawn over it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        if (dialog() != null) {
            View window = dialog().getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(0x99, 0, 0, 0);
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }
}
