package com.ixdavan.common.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdavan.common.AppHost;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.SSFragmentParent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app by hand, as a user would, on the stand-in server: launches BaseActivity as Android
 * does, plays the steps of the file given by -Dsteps, and after each step prints what the screen
 * shows and saves it as target/screens/NN-step.png. Steps, one a line (# starts a comment):
 * tap / longpress ID-NAME [N] or TEXT, swipe ID-NAME left|right|up|down, type ID-NAME TEXT, back, open URI,
 * allow, deny, choose FILE, submit WEBVIEW FIELDS, wait [SECONDS or Screen], time HH:MM, screen (see the README).
 * What the app starts goes where Android would send it (see host()), and each page given to a WebView
 * is told to its client as loaded, as a browser does (see loaded()).
 * Run: mvn -B test -Dtest=AppRunner -Dsteps=src/test/resources/steps/first-start.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;
    /** The app's own activities started over BaseActivity, the top one first. */
    private final Deque<Started> started = new ArrayDeque<>();
    /** The system's permission dialog and file chooser while they are on screen. */
    private Started permissions, chooser;
    private StubServer server;
    private int shot;
    private long lastBusy;
    private int frames;
    /** Of each WebView, the page it was last given (see loaded()). */
    private final Map<WebView, Page> pages = new WeakHashMap<>();

    @Test
    public void run() throws Exception {
        // Frames are drawn as on a device: view animations run and end, and PixelCopy gives the last frame.
        System.setProperty("robolectric.useRealDrawTraversals", "true");
        String steps = System.getProperty("steps");
        List<String> lines = steps == null ? Collections.singletonList("wait") : Files.readAllLines(Paths.get(steps));
        File dir = new File("target/screens");
        dir.mkdirs();
        for (File old : dir.listFiles()) old.delete();
        // The device: a French phone, on Paris time as well as in French.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        server = AppHost.startServer();
        try {
            Robolectric.setupContentProvider(AppHost.Documents.class, "com.android.providers.media.documents");
            Robolectric.setupContentProvider(AppHost.Documents.class, "com.android.providers.downloads.documents");
            controller = AppHost.launch(null);
            activity = controller.get();
            watch(activity);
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

    private boolean step(String[] w) throws Exception {
        switch (w[0]) {
            case "tap":
            case "longpress":
                if (!touch(target(w), 0, 0, w[0].equals("tap") ? 0 : 1)) return false;
                break;
            case "swipe":
                // The finger moves across what scrolls there: the view, else the list or page holding it.
                View swiped = find(w[1], 0), moved = swiped;
                while (moved != null && !scrolls(moved)) moved = moved.getParent() instanceof View ? (View) moved.getParent() : null;
                int way = Arrays.asList("left", "right", "up", "down").indexOf(w.length > 2 ? w[2] : "");
                if (way < 0 || !touch(moved != null ? moved : swiped, way == 0 ? -.6f : way == 1 ? .6f : 0, way == 2 ? -.6f : way == 3 ? .6f : 0, 0)) return false;
                break;
            case "type":
                EditText field = editable(find(w[1], 0));
                if (field == null) return false;
                field.requestFocus();
                field.setText(w.length > 2 ? w[2] : "");
                break;
            case "back":
                Dialog dialog = dialog();
                View window = dialog != null ? dialog.getWindow().getDecorView() : screen().getWindow().getDecorView();
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "open":
                toBase(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1])));
                break;
            case "allow":
            case "deny":
                if (permissions == null) return false;
                String[] names = permissions.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                int[] answers = new int[names.length];
                Arrays.fill(answers, w[0].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (w[0].equals("allow")) shadowOf(activity.getApplication()).grantPermissions(names);
                Started asked = permissions;
                permissions = null;
                shadowOf(asked.from.get()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers));
                break;
            case "choose":
                if (chooser == null || w.length < 2 || !new File(w[1]).isFile()) return false;
                Started picking = chooser;
                chooser = null;
                shadowOf(picking.from.get()).receiveResult(picking.intent, Activity.RESULT_OK, new Intent().setData(AppHost.Documents.uri(new File(w[1]))));
                break;
            case "submit":
                View web = find(w[1], 0);
                if (!(web instanceof WebView) || w.length < 3 || !submit((WebView) web, w[2])) return false;
                break;
            case "wait":
                if (w.length == 1) return until(60, "end of the background work", () -> !busy());
                if (w[1].matches("\\d+")) return !until(Integer.parseInt(w[1]), null, () -> false); // the N seconds go by
                return until(60, w[1], () -> w[1].equals(current()));
            case "time":
                // The stand-in server's clock, which the shops' opening hours follow, stands at that Paris time today.
                server.setTime(LocalDate.now(ZoneId.of("Europe/Paris")).atTime(LocalTime.parse(w[1])));
                return true;
            case "screen":
                return true;
            default:
                System.out.println("unknown step " + w[0]);
                return false;
        }
        // What the user sees next: a new screen on top, else the screen a second later.
        Activity screen = screen();
        SSFragmentParent before = top();
        until(1, null, () -> screen() != screen || top() != before && shown(top()));
        return true;
    }

    /** The view a step names: NAME N is the Nth view (in the screen's order) with that id name or text, else the words are one text. */
    private View target(String[] w) {
        View view = w.length > 2 && w[2].matches("\\d+") ? find(w[1], Integer.parseInt(w[2])) : null;
        return view != null ? view : find(w.length > 2 ? w[1] + " " + w[2] : w[1], 0);
    }

    /**
     * A finger put on the view's middle as the screen shows it (moved or turned by its transform), held
     * for that many seconds, moved by (dx, dy) times the view's size in 200 ms around that middle, then
     * lifted. Without hold or move, a tap.
     */
    private boolean touch(View view, float dx, float dy, int hold) {
        if (view == null) return false;
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        float x = shown.exactCenterX() - view.getWidth() * dx / 2f, y = shown.exactCenterY() - view.getHeight() * dy / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        Dialog before = dialog();
        if (hold > 0) until(hold, null, () -> false);
        // A dialog opened meanwhile takes the window's focus, which ends the press: the release is no tap.
        boolean covered = dialog() != null && dialog() != before;
        if (covered) root.dispatchWindowFocusChanged(false);
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + view.getWidth() * dx * i / 10, y + view.getHeight() * dy * i / 10, 0));
        }
        long up = Math.max(SystemClock.uptimeMillis(), down + 50);
        root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x + view.getWidth() * dx, y + view.getHeight() * dy, 0));
        if (covered) root.dispatchWindowFocusChanged(true);
        return true;
    }

    /**
     * The browser's part, as Robolectric's WebView has no page: the form of the page the WebView shows
     * (the HTML it was given, else the one its address answers with) sent as it says, by its method
     * (GET: the fields in the address; POST: in the body) to its action (against the page's base or
     * address), with its hidden fields and the given ones. Where the browser goes next, the server's
     * redirect or the GET's address, is handed to the page's client, else loaded; each answer is printed.
     */
    private boolean submit(WebView web, String fields) throws Exception {
        Page page = pages.get(web);
        String html = page == null ? null : page.html != null ? page.html : answer(page.address, null).page;
        Matcher form = Pattern.compile("<form([^>]*)>(.*?)</form>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(html == null ? "" : html);
        if (!form.find()) return false;
        for (Matcher input = Pattern.compile("<input([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(form.group(2)); input.find(); ) {
            if (attribute(input.group(1), "type").equalsIgnoreCase("hidden")) fields = URLEncoder.encode(attribute(input.group(1), "name"), StandardCharsets.UTF_8)
                    + "=" + URLEncoder.encode(attribute(input.group(1), "value"), StandardCharsets.UTF_8) + "&" + fields;
        }
        URL action = new URL(page.address == null || page.address.isEmpty() ? null : new URL(page.address), attribute(form.group(1), "action"));
        String next = attribute(form.group(1), "method").equalsIgnoreCase("post") ? answer(action.toString(), fields).next
                : action.toString().replaceFirst("[?#].*", "") + "?" + fields;
        while (next != null) {
            boolean taken = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
            System.out.println("  (to " + next + (taken ? ", taken by the page's client)" : ")"));
            if (taken) break;
            web.loadUrl(next);
            next = answer(next, null).next;
        }
        return true;
    }

    /** A tag's attribute (name="value"), "" when it has none. */
    private static String attribute(String tag, String name) {
        Matcher value = Pattern.compile("\\b" + name + "\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE).matcher(tag);
        return value.find() ? value.group(1).replace("&amp;", "&") : "";
    }

    /** The server's answer to the browser's request (a POST when there is a body), printed. */
    private static Answer answer(String address, String body) throws Exception {
        HttpURLConnection request = (HttpURLConnection) new URL(address).openConnection();
        request.setInstanceFollowRedirects(false);
        if (body != null) {
            request.setDoOutput(true);
            request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            request.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        String next = request.getHeaderField("Location") == null ? null : new URL(new URL(address), request.getHeaderField("Location")).toString();
        String page = new String((request.getResponseCode() < 400 ? request.getInputStream() : request.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("  (" + (body == null ? "GET " : "POST ") + address + ": " + request.getResponseCode()
                + (next != null ? " to " + next : " \"" + shorten(page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()) + "\"") + ")");
        return new Answer(next, page);
    }

    /** The server's answer: where it redirects (null: nowhere) and its page. */
    private record Answer(String next, String page) {
    }

    /** The field itself, else the text field inside the named view (PhoneInputLayout's has no id name). */
    private static EditText editable(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = editable(((ViewGroup) view).getChildAt(i));
            if (field != null) return field;
        }
        return null;
    }

    /** What an activity started (from: that activity; code: the request code, -1 for none) and, for an activity of the app, the one it opened. */
    private record Started(ActivityController<? extends Activity> from, Intent intent, int code, ActivityController<? extends Activity> screen, boolean stopped) {
    }

    /**
     * Does Android's part with the activities the app starts, in their order: a permission request
     * or a file chooser stays on screen until answered; a link BaseActivity's intent filter takes
     * goes to it; an activity of the app's manifest opens over the screen; another app's is only
     * printed. Then a finished activity closes and hands its result back.
     */
    private void host() {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            shadowOf(activity).getNextStartedActivity(); // the same intent, in the list of all
            Intent intent = next.intent;
            ResolveInfo app = activity.getPackageManager().resolveActivity(intent, 0);
            boolean ours = app != null && app.activityInfo.packageName.equals(activity.getPackageName());
            System.out.println("  (started " + describe(intent) + (next.requestCode >= 0 ? ", for result " + next.requestCode : "") + (ours ? ")" : ", in another app)"));
            Started asked = new Started(controller(), intent, next.requestCode, null, false);
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) permissions = asked;
            else if (picks(intent)) chooser = asked;
            else if (ours && app.activityInfo.name.equals(BaseActivity.class.getName())) toBase(intent);
            else if (ours) open(asked, app.activityInfo.name);
        }
        while (!started.isEmpty() && started.peek().screen.get().isFinishing()) close();
        // The browser's part: the pages given to WebViews meanwhile are told as loaded.
        loaded(activity.getWindow().getDecorView());
        for (Started each : started) loaded(each.screen.get().getWindow().getDecorView());
    }

    /** A page given to a WebView: what it had been given then (an address, a LoadData, a LoadDataWithBaseURL), the page's address (or base) and HTML (null: its address's). */
    private record Page(Object[] given, String address, String html) {
    }

    /**
     * A real WebView tells its client when a page it was given has started and finished loading;
     * Robolectric's doesn't. Each page newly given to a WebView in the view is told here, once.
     */
    private void loaded(View view) {
        if (view instanceof WebView) {
            ShadowWebView shadow = shadowOf((WebView) view);
            Object[] given = {shadow.getLastLoadedUrl(), shadow.getLastLoadData(), shadow.getLastLoadDataWithBaseURL()};
            for (int i = 0; i < 3; i++) {
                Page seen = pages.get(view);
                if (given[i] == null || seen != null && seen.given[i] == given[i]) continue;
                ShadowWebView.LoadDataWithBaseURL html = i == 2 ? (ShadowWebView.LoadDataWithBaseURL) given[2] : null;
                Page page = i == 0 ? new Page(given, (String) given[0], null) : i == 1 ? new Page(given, null, ((ShadowWebView.LoadData) given[1]).data)
                        : new Page(given, html.baseUrl, html.data);
                pages.put((WebView) view, page);
                // The address a page given as HTML loads under: a data: address, else its history address or about:blank.
                String url = i == 0 ? page.address : i == 1 ? "data:text/html," + page.html : html.historyUrl != null ? html.historyUrl : "about:blank";
                WebViewClient client = shadow.getWebViewClient();
                if (client == null) continue;
                client.onPageStarted((WebView) view, url, null);
                client.onPageFinished((WebView) view, url);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) loaded(((ViewGroup) view).getChildAt(i));
    }

    /** A file chooser: to get content or pick, or a chooser of those. */
    private static boolean picks(Intent intent) {
        Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        return inner != null && (Intent.ACTION_GET_CONTENT.equals(inner.getAction()) || Intent.ACTION_PICK.equals(inner.getAction()));
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() == null ? "" : intent.getAction());
        if (intent.getData() != null) text.append(' ').append(intent.getData());
        if (intent.getType() != null) text.append(" type ").append(intent.getType());
        if (intent.getComponent() != null) text.append(' ').append(intent.getComponent().getShortClassName());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
            Object value = extras.get(key);
            text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : value instanceof int[] ? Arrays.toString((int[]) value) : value);
        }
        return text.toString().trim();
    }

    /**
     * BaseActivity is singleTask: the activities over it close, then it is paused, gets the intent
     * (onNewIntent) and resumes. Once it has finished (a restart), a new one starts with the intent.
     */
    private void toBase(Intent intent) {
        if (activity.isFinishing()) {
            ActivityController<BaseActivity> old = controller.pause();
            controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
            old.stop().destroy();
            activity = controller.get();
            watch(activity);
            return;
        }
        while (!started.isEmpty()) {
            started.peek().screen.get().finish();
            close();
        }
        controller.pause().newIntent(intent).resume();
    }

    /** An activity of the app's manifest opens over the screen, which is paused, then stopped unless the new one finished at once. */
    private void open(Started asked, String name) {
        asked.from.pause();
        ActivityController<? extends Activity> screen;
        try {
            screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), asked.intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        boolean stopped = !screen.get().isFinishing();
        if (stopped) asked.from.stop();
        started.push(new Started(asked.from, asked.intent, asked.code, screen, stopped));
        watch(screen.get());
    }

    /** The top activity has finished: it is destroyed; the one under it restarts if stopped, gets the result it asked for, and resumes. */
    private void close() {
        Started top = started.pop();
        Activity done = top.screen.get();
        top.screen.pause().stop().destroy();
        if (top.stopped) top.from.restart();
        if (top.code >= 0) shadowOf(top.from.get()).receiveResult(top.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        top.from.resume();
    }

    private ActivityController<? extends Activity> controller() {
        return started.isEmpty() ? controller : started.peek().screen;
    }

    /** The activity on screen, whose views the steps act on. */
    private Activity screen() {
        return controller().get();
    }

    /** The name of what is on screen: an activity of the app over BaseActivity, else BaseActivity's top screen once shown. */
    private String current() {
        if (screen() != activity) return screen().getClass().getSimpleName();
        return shown(top()) ? top().getClass().getSimpleName() : null;
    }

    private void watch(Activity screen) {
        screen.getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(() -> frames++);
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
                host();
                if (condition.getAsBoolean()) return true;
            }
            host();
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

    /** The views on screen: the activity's, of BaseActivity's screens the top one only (not those under it or leaving), then a showing dialog's. */
    private List<View> visible() {
        List<View> views = new ArrayList<>();
        collect(screen().getWindow().getDecorView(), views);
        if (dialog() != null) collect(dialog().getWindow().getDecorView(), views);
        return views;
    }

    private void collect(View view, List<View> views) {
        // A WebView has no size here (Robolectric's draws and measures no page): it counts once shown.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()) && !(view instanceof WebView && view.isShown())) return;
        // The screens are in mainFrame; other fragments (pagers' pages, child fragments) show where they are.
        if (view.getParent() instanceof View && ((View) view.getParent()).getId() == R.id.mainFrame && (top() == null || view != top().getView())) return;
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    /** The Nth view on screen (0: the topmost) with that id name, else with that text; a showing dialog takes all touches. */
    private View find(String name, int n) {
        List<View> found = new ArrayList<>();
        List<View> views = visible();
        if (dialog() != null) views = views.subList(views.indexOf(dialog().getWindow().getDecorView()), views.size());
        for (View view : views) {
            if (name.equals(idName(view)) || view instanceof TextView && name.contentEquals(((TextView) view).getText())) found.add(view);
        }
        int index = n == 0 ? found.size() - 1 : n - 1;
        if (index < 0 || index >= found.size()) {
            System.out.println("no view " + name + (n > 0 ? " " + n : "") + (dialog() != null ? " in the dialog" : " on screen"));
            return null;
        }
        return found.get(index);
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
        View decor = screen().getWindow().getDecorView();
        int drawn = frames;
        if (decor.isDirty() || decor.isLayoutRequested()) until(1, null, () -> frames > drawn);
        decor = screen().getWindow().getDecorView();
        List<String> stack = new ArrayList<>();
        for (SSFragmentParent fragment : activity.historyFragment) stack.add(fragment.getClass().getSimpleName());
        started.descendingIterator().forEachRemaining(s -> stack.add(s.screen.get().getClass().getSimpleName()));
        String name = screen() != activity ? screen().getClass().getSimpleName() : top() == null ? "-" : top().getClass().getSimpleName();
        System.out.println("screen: " + name + "   stack: " + stack);
        for (View view : visible()) {
            String id = idName(view);
            String line = view.getClass().getSimpleName() + (id == null ? "" : " " + id);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                if (text.length() == 0 && id == null) continue;
                line += " \"" + shorten(text.getText().toString()) + "\"";
                if (view instanceof EditText && text.length() == 0 && text.getHint() != null) line += " (hint \"" + text.getHint() + "\")";
                if (view instanceof CompoundButton) line += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
            } else if (view instanceof WebView) {
                line += page((WebView) view);
            } else if (id == null || view instanceof ViewGroup && !view.isClickable() && !scrolls(view)) {
                continue;
            }
            if (scrolls(view)) line += " (scrolls)";
            System.out.println("  " + line + (view == screen().getCurrentFocus() ? " (focused)" : ""));
        }
        if (dialog() != null) System.out.println("  (dialog " + dialog().getClass().getSimpleName() + " showing)");
        if (permissions != null) System.out.println("  (permission dialog showing: " + String.join(", ",
                permissions.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + "; allow or deny)");
        if (chooser != null) System.out.println("  (file chooser showing; choose FILE)");
        File png = new File("target/screens", String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "-")));
        // The window's last frame, as the device's renderer drew it; a showing dialog drawn over it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(screen().getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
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

    /** A view a swipe moves: a pager, a list or a screen longer than the window (not a text's own scrolling). */
    private static boolean scrolls(View view) {
        return !(view instanceof TextView) && (view.canScrollHorizontally(1) || view.canScrollHorizontally(-1) || view.canScrollVertically(1) || view.canScrollVertically(-1));
    }

    private static String shorten(String text) {
        text = text.replace("\n", "\\n");
        return text.length() > 160 ? text.substring(0, 160) + "..." : text;
    }

    /** What a WebView was given, as Robolectric's draws no page: the address it loads, or the start of its HTML (and base address). */
    private static String page(WebView web) {
        ShadowWebView shadow = shadowOf(web);
        String page = shadow.getLastLoadedUrl() == null ? "" : " url \"" + shadow.getLastLoadedUrl() + "\"";
        ShadowWebView.LoadDataWithBaseURL html = shadow.getLastLoadDataWithBaseURL();
        if (html != null) page += " html \"" + shorten(html.data) + "\"" + (html.baseUrl == null || html.baseUrl.isEmpty() ? "" : " base \"" + html.baseUrl + "\"");
        return page;
    }
}
