/*
 * Static helpers shared by the app's screens, with no state of their own: debug logging, checks on
 * strings and versions, JSON merging, category lookups, preference storage, size conversions,
 * keyboard and view setup, sprite animations, and bitmap download and blur. Every preference read
 * and write goes through one private method, so all of them use one file. The site settings are
 * stored under keys whose names come from string resources. fastblur shrinks and copies the
 * bitmap, then passes its pixel array to stackBlur, which blurs it in place before fastblur writes
 * it back.
 */
package com.ixdavan.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixdavan.common.BuildConfig;
import com.ixdavan.common.R;
import com.ixdavan.common.SSApplication;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSBanniere;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class SSUtils {

    /**
     * Private and empty, because the class holds only static methods.
     */
    private SSUtils() {
    }

    public static void log(String tag, String message) {
        // Release builds drop the message, so the errors that the catch blocks below log leave no
        // trace there.
        if (BuildConfig.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static boolean isNullOrEmpty(String string) {
        // Null counts as empty, so callers need no separate null check.
        return string == null || string.isEmpty();
    }

    /**
     * Same rule as SSJSONUtils.getBooleanValue: "1", "true" or "yes", in any case and with spaces
     * around, is true; anything else is false.
     */
    public static boolean getBooleanValue(String value) {
        // A null value throws NullPointerException. Lowercasing with a fixed locale gives the same
        // result on every device, whatever its language.
        String text = value.trim().toLowerCase(Locale.FRANCE);
        return text.equals("1") || text.equals("true") || text.equals("yes");
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A password needs at least eight characters.
     */
    public static boolean isValidPassword(String password) {
        // length() counts UTF-16 units, so an emoji counts as two characters. A null password
        // throws.
        return password.length() >= 8;
    }

    /**
     * Compares dotted versions number by number, a missing number counting as 0: "1.10" is newer
     * than "1.9", and "1.2" equals "1.2.0". Returns -1, 0 or 1.
     */
    public static int versionCompare(String version1, String version2) {
        // split takes a regex, so the dot is escaped. Every part must be a plain integer, or
        // parseInt throws NumberFormatException, as for "1.2b".
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        // Example: "2.0.1" against "2.0". At i 0 and i 1 the numbers are equal; at i 2 they are 1
        // and the padded 0, so the result is 1.
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int number1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int number2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (number1 != number2) {
                return number1 < number2 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * A new object with the keys of both; where both have a key, the second one's value wins.
     */
    public static JSONObject mergeJSONObjects(JSONObject first, JSONObject second) {
        // A fresh object, so neither input is changed.
        JSONObject merged = new JSONObject();
        try {
            // Copying first and then second is what lets put overwrite a shared key with second's
            // value. A null argument throws NullPointerException, which the catch below does not
            // handle.
            for (JSONObject source : new JSONObject[]{first, second}) {
                Iterator<String> keys = source.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    merged.put(key, source.get(key));
                }
            }
        } catch (JSONException e) {
            // After a JSONException the keys copied so far stay, and the partial object is
            // returned.
            log("SSUtils", "Error mergeJSONObjects : " + e.getMessage());
        }
        return merged;
    }

    /**
     * The category of the list that holds the product, or null.
     */
    public static SSCategorie getCategoryFromProduit(List<SSCategorie> categories, SSProduit produit) {
        for (SSCategorie categorie : categories) {
            // contains relies on SSProduit's equals. When several categories hold the product, the
            // first one in list order wins.
            if (categorie.getProduits().contains(produit)) {
                return categorie;
            }
        }
        return null;
    }

    /**
     * The category of the list that holds the banner, or null.
     */
    public static SSCategorie getCategoryFromBanniere(List<SSCategorie> categories, SSBanniere banniere) {
        for (SSCategorie categorie : categories) {
            // Matches on the category id alone; the first category whose id equals the banner's is
            // returned.
            if (categorie.getIdCategorie() == banniere.getIdCategorie()) {
                return categorie;
            }
        }
        return null;
    }

    public static String getMimeType(File file) {
        // Guesses from the extension of the name only, never from the content, and gives null for
        // an unknown extension.
        return URLConnection.guessContentTypeFromName(file.getName());
    }

    /**
     * The versionName of the installed app, or "" when it cannot be read.
     */
    public static String getAppVersionString(Context context) {
        try {
            // Flag 0 asks for no extra package details, only the basic info that holds
            // versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getStringResourceByName(String name, Context context) {
        // getIdentifier returns 0 when no string resource has that name.
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // SSShopDetailFragment also passes a formatted text that names no resource: it comes back as is.
        return resId == 0 ? name : context.getString(resId);
    }

    // Shared preferences: every value lives in the app's default preferences file.

    private static SharedPreferences preferences(Context context) {
        // Every getter and setter below goes through this one name, which is the package name plus
        // "_preferences": a package a.b gives the file a.b_preferences.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The stored string, or "" when nothing is stored under the key.
     */
    public static String getSharedPreferenceValue(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static boolean getSharedPreferenceBooleanValue(Context context, String key) {
        // A missing key reads as false.
        return getSharedPreferenceBooleanValue(context, key, false);
    }

    public static boolean getSharedPreferenceBooleanValue(Context context, String key, boolean defaultValue) {
        // Returns defaultValue when the key is missing. A value stored under the key with another
        // type throws ClassCastException.
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static int getSharedPreferenceIntValue(Context context, String key) {
        // A missing key gives 0, so a stored 0 and no value at all look the same. The long and
        // float getters below behave the same way.
        return preferences(context).getInt(key, 0);
    }

    public static long getSharedPreferenceLongValue(Context context, String key) {
        return preferences(context).getLong(key, 0);
    }

    public static float getSharedPreferenceFloatValue(Context context, String key) {
        return preferences(context).getFloat(key, 0);
    }

    public static void setSharedPreferenceValue(Context context, String key, String value) {
        // apply changes the in-memory value at once, so a read right after sees it, while the
        // write to disk finishes later in the background. The other setters below work the same
        // way.
        preferences(context).edit().putString(key, value).apply();
    }

    public static void setSharedPreferenceValue(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setSharedPreferenceValue(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void setSharedPreferenceValue(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static void setSharedPreferenceValue(Context context, String key, float value) {
        preferences(context).edit().putFloat(key, value).apply();
    }

    public static void deleteSharedPreferenceValue(Context context, String key) {
        // Removing a key that is not stored does nothing.
        preferences(context).edit().remove(key).apply();
    }

    /**
     * Base URL of the chosen site, "" until a site has been chosen.
     */
    public static String getSSAppBaseUrl(Context context) {
        return getSharedPreferenceValue(context, context.getString(R.string.SSBaseUrlKey));
    }

    public static String getSSAppBaseImageUrl(Context context) {
        // "" until a value is stored. SSTutoriel.getPictureUrl prepends it, so with no base stored
        // the URL starts with "/banner-".
        return getSharedPreferenceValue(context, context.getString(R.string.SSBaseImageUrlKey));
    }

    public static String getSSAppLanguage(Context context) {
        // SSLocalization passes this to new Locale(...).getLanguage(), so "" there gives an empty
        // language.
        return getSharedPreferenceValue(context, context.getString(R.string.SSLanguageKey));
    }

    public static String getSSAppCountry(Context context) {
        return getSharedPreferenceValue(context, context.getString(R.string.SSCountryKey));
    }

    public static String getSSAppCurrency(Context context) {
        return getSharedPreferenceValue(context, context.getString(R.string.SSCurrencyKey));
    }

    // Sizes and screen

    /**
     * dp to pixels, rounded: 0.5dp is 1px on a density 2 screen.
     */
    public static int getValueInDP(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * dp to pixels, not rounded.
     */
    public static float getValueInPx(Context context, float dp) {
        // The same dp × density as getValueInDP, without rounding: 0.5dp at density 1.5 gives
        // 0.75.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Pixels to dp, rounded.
     */
    public static int getValueInDPFromPixels(Context context, float pixels) {
        // Example: 45px at density 2 is 22.5dp, which rounds to 23.
        return Math.round(pixels / context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Activity activity) {
        // In pixels, as the activity's resources report it for the current configuration, so it
        // changes with rotation.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A screen narrower than 360dp.
     */
    public static boolean isSmallScreen(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Float division: 1080px at density 3 gives 360dp, which is not small, while 720px at
        // density 2.25 gives 320dp, which is.
        return metrics.widthPixels / metrics.density < 360;
    }

    // Views

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, a new detached View is used. Its window token is null, but this
        // keeps the line below from failing on a null view.
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's own window token, so the field does not need to hold focus.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Opens the keyboard for the view that has the focus; callers request the focus first.
     */
    public static void showKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view, nothing happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    public static void expandOrCollapseView(View view, boolean expand) {
        // GONE frees the view's space in the layout, unlike INVISIBLE. The change is immediate,
        // with no animation.
        view.setVisibility(expand ? View.VISIBLE : View.GONE);
    }

    /**
     * Rounded background of the given colour; radius in pixels.
     */
    public static void setCustomBackground(View view, int color, int radius) {
        // A new drawable on each call, so no two views share one mutable background.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        view.setBackground(drawable);
    }

    /**
     * Rounded background of the given colour with a border; radius and border width in pixels.
     */
    public static void setCustomBackground(View view, int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeWidth, strokeColor);
        view.setBackground(drawable);
    }

    /**
     * Draws a view that is in no window (a map marker) into a bitmap of its natural size.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        // The view has no parent to give it layout params, so wrap-content params are set here.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // UNSPECIFIED lets the view take whatever size its content asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Places the view at the origin with its measured size, which drawing needs.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // createBitmap throws when either measured size is 0, for example for an empty view.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Frame animation cut from a sprite sheet in the assets: a horizontal strip of frameCount
     * frames of frameWidth x frameHeight pixels, the first frame at the left. Each frame shows
     * for frameDuration ms and the animation loops. It is set as the image of imageView but not
     * started. Returns null when the sprite cannot be read.
     */
    public static AnimationDrawable getAnimationDrawable(Context context, ImageView imageView, String spriteName, int frameCount, int frameWidth, int frameHeight, int frameDuration) {
        // try-with-resources closes the asset stream once all frames are cut.
        try (InputStream inputStream = context.getAssets().open(spriteName)) {
            // decodeStream returns null for an unreadable image. The createBitmap below then
            // throws, and the catch returns null.
            Bitmap sprite = BitmapFactory.decodeStream(inputStream);
            AnimationDrawable animationDrawable = new AnimationDrawable();
            for (int i = 0; i < frameCount; i++) {
                // Frame i starts at x = i × frameWidth: with frameWidth 100, frame i 2 covers x
                // 200 to 299. A strip narrower than frameCount × frameWidth, or lower than
                // frameHeight, throws, and the method returns null.
                Bitmap frame = Bitmap.createBitmap(sprite, i * frameWidth, 0, frameWidth, frameHeight);
                animationDrawable.addFrame(new BitmapDrawable(context.getResources(), frame), frameDuration);
            }
            animationDrawable.setOneShot(false);
            imageView.setImageDrawable(animationDrawable);
            return animationDrawable;
        } catch (Exception e) {
            log("SSUtils", "Error getAnimationDrawable " + spriteName + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * Same, with the whole strip played once per second.
     */
    public static AnimationDrawable getAnimationDrawable(Context context, ImageView imageView, String spriteName, int frameCount, int frameWidth, int frameHeight) {
        // Integer division: 12 frames give 83 ms each, or 996 ms per loop. frameCount 0 throws
        // ArithmeticException, and more than 1000 frames give 0 ms.
        return getAnimationDrawable(context, imageView, spriteName, frameCount, frameWidth, frameHeight, 1000 / frameCount);
    }

    // Bitmaps

    /**
     * Downloads and decodes a picture; null when that fails.
     */
    public static Bitmap getBitmapFromURL(String url) {
        try {
            // Blocking network I/O, so it must run off the main thread, where Android throws
            // NetworkOnMainThreadException. A URL that is not http or https makes the cast fail,
            // and null is returned.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream inputStream = connection.getInputStream()) {
                // An error status makes getInputStream throw, so no error page is decoded.
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                // Runs after the stream closes, whether decoding succeeded or not.
                connection.disconnect();
            }
        } catch (Exception e) {
            log("SSUtils", "Error getBitmapFromURL : " + e.getMessage());
            return null;
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        // Reads the in-memory cache shared through SSApplication; nothing in this file adds to it.
        return SSApplication.cachedImages.get(key);
    }

    /**
     * Stack blur: a new bitmap, the source scaled by scale then blurred with the given radius in
     * pixels. Null when there is no source bitmap or the radius is below 1.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, float scale, int radius) {
        if (sentBitmap == null || radius < 1) {
            return null;
        }
        // Example: a 400x300 bitmap with scale 0.25 becomes 100x75 before the blur, so there is
        // less work and the blur covers more of the picture. A scale that rounds a side to 0 makes
        // createScaledBitmap throw.
        int width = Math.round(sentBitmap.getWidth() * scale);
        int height = Math.round(sentBitmap.getHeight() * scale);
        // createScaledBitmap may return the source itself when the size is unchanged. The mutable
        // copy is what setPixels writes to, so the caller's bitmap is never changed.
        Bitmap bitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, false).copy(Bitmap.Config.ARGB_8888, true);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        stackBlur(pix, w, h, radius);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs the RGB of the pixels in place, first along the rows then along the columns, each
     * pixel weighing radius + 1 - its distance. Alpha is kept.
     */
    private static void stackBlur(int[] pix, int w, int h, int radius) {
        // Last column and row indexes, used to clamp the window at the edges.
        int wm = w - 1;
        int hm = h - 1;
        // Window length: radius 2 gives 5 slots.
        int div = radius + radius + 1;
        // Weight of the centre pixel. Weights fall by one per step outward, so radius 2 gives 1,
        // 2, 3, 2, 1.
        int r1 = radius + 1;
        // Row-pass results for each channel, which the column pass reads back.
        int[] r = new int[w * h];
        int[] g = new int[w * h];
        int[] b = new int[w * h];
        // Caches the clamped index of the pixel entering the window. It is filled on the first row
        // or column and reused for the others.
        int[] vmin = new int[Math.max(w, h)];
        // Total weight, which is r1 squared: radius 2 gives 3 × 3 = 9 = 1+2+3+2+1.
        int divsum = (div + 1) >> 1;
        divsum *= divsum;
        // Turns any weighted sum, at most 255 × divsum, into its average by table lookup instead
        // of a division per pixel.
        int[] dv = new int[256 * divsum];
        for (int i = 0; i < dv.length; i++) {
            dv[i] = i / divsum;
        }
        // Ring buffer of the div pixels now in the window, one RGB triple each.
        int[][] stack = new int[div][3];
        int[] sir;
        // rsum is the weighted sum. insum adds the pixels right of centre, whose weights will rise
        // as the window slides; outsum adds the centre and the pixels left of it, whose weights
        // will fall.
        int rsum, gsum, bsum, rinsum, ginsum, binsum, routsum, goutsum, boutsum;
        int stackpointer, p, yi = 0, yw = 0;

        // Row pass: blurs each row horizontally into r, g and b.
        for (int y = 0; y < h; y++) {
            rsum = gsum = bsum = rinsum = ginsum = binsum = routsum = goutsum = boutsum = 0;
            for (int i = -radius; i <= radius; i++) {
                // Fills the window around x 0. Positions left of the row reuse the first pixel, so
                // the edge colour repeats.
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                sir = stack[i + radius];
                // Channel split: 0xFF336699 gives 0x33, 0x66 and 0x99, and alpha is ignored.
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = p & 0x0000ff;
                int rbs = r1 - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
            }
            // Marks the ring slot that holds the centre pixel.
            stackpointer = radius;
            for (int x = 0; x < w; x++) {
                // Stores the average for pixel x before the window slides one step right.
                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];
                // Each weight on the left half drops by one.
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                // The oldest slot, at the left end of the window, leaves the out-sum and is
                // overwritten by the pixel entering at the right.
                sir = stack[(stackpointer - radius + div) % div];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                if (y == 0) {
                    // Index of the entering pixel, clamped to the last column: with w 10 and
                    // radius 2, x 8 gives 9 instead of 11.
                    vmin[x] = Math.min(x + radius + 1, wm);
                }
                p = pix[yw + vmin[x]];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = p & 0x0000ff;
                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                // Each weight on the right half rises by one, so the new pixel enters with weight
                // 1.
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                // Advances the centre. The pixel that becomes the centre moves from the in-sum to
                // the out-sum, since its weight now falls.
                stackpointer = (stackpointer + 1) % div;
                sir = stack[stackpointer];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                yi++;
            }
            // Start of the next row in pix.
            yw += w;
        }

        // Column pass: blurs r, g and b vertically and writes the final pixels back into pix.
        for (int x = 0; x < w; x++) {
            rsum = gsum = bsum = rinsum = ginsum = binsum = routsum = goutsum = boutsum = 0;
            // Offset of window row i, starting radius rows above the top. Math.max clamps those
            // rows to row 0.
            int yp = -radius * w;
            for (int i = -radius; i <= radius; i++) {
                yi = Math.max(0, yp) + x;
                sir = stack[i + radius];
                sir[0] = r[yi];
                sir[1] = g[yi];
                sir[2] = b[yi];
                int rbs = r1 - Math.abs(i);
                rsum += r[yi] * rbs;
                gsum += g[yi] * rbs;
                bsum += b[yi] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
                // yp stops moving once i reaches hm, so a picture with fewer rows than the window
                // repeats its bottom row.
                if (i < hm) {
                    yp += w;
                }
            }
            yi = x;
            stackpointer = radius;
            for (int y = 0; y < h; y++) {
                // Keeps the original alpha and stores the averaged RGB: alpha 0x80 with averages
                // 0x10, 0x20 and 0x30 gives 0x80102030.
                pix[yi] = (0xff000000 & pix[yi]) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                sir = stack[(stackpointer - radius + div) % div];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                if (x == 0) {
                    // Stores a row offset, not a row number: the entering row is y + r1 clamped to
                    // hm, times w. With h 10, w 20 and radius 2, y 8 gives 9 × 20 = 180.
                    vmin[y] = Math.min(y + r1, hm) * w;
                }
                p = x + vmin[y];
                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];
                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                stackpointer = (stackpointer + 1) % div;
                sir = stack[stackpointer];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                // Moves one row down in the same column.
                yi += w;
            }
        }
    }
}
