/*
 * Sets up process-wide services when the app starts and exposes a shared bitmap cache plus a
 * consent-driven switch for tracking and push libraries. onCreate initialises the Maps renderer,
 * the Restring and ViewPump string-override pipeline, TCPrivacy, Batch push settings and
 * cachedImages, in that order. Activities call loadLibraries later to enable or disable Adjust,
 * Firebase Analytics, Crashlytics and Batch from two stored consent flags. onMapsSdkInitialized
 * receives the renderer chosen by the Maps SDK.
 */
package com.ixdavan.common;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.batch.android.Batch;
import com.batch.android.BatchActivityLifecycleHelper;
import com.batch.android.Config;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixdavan.common.utils.SSUtils;
import com.zentatix.lib.core.TCDebug;
import com.zentatix.lib.privacy.TCPrivacy;

import dev.b3nedikt.restring.Restring;
import dev.b3nedikt.reword.RewordInterceptor;
import dev.b3nedikt.viewpump.ViewPump;

public class SSApplication extends Application implements OnMapsSdkInitializedCallback {
    public static LruCache<String, Bitmap> cachedImages;

    @Override
    public void onCreate() {
        super.onCreate();
        // Passing this registers onMapsSdkInitialized as the callback that reports which renderer
        // was actually granted.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        // Restring is initialised before ViewPump so the RewordInterceptor can apply overridden
        // strings when views are inflated through the contexts that SSActivity wraps.
        Restring.init(this);

        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(RewordInterceptor.INSTANCE)
                        .build());

        TCDebug.setDebugLevel(2);
        TCDebug.setNotificationLog(true);
        // Both TCPrivacy calls receive the same site and privacy IDs from integer resources, and
        // the setter call runs before the custom initialisation.
        TCPrivacy.getInstance().setSiteIDPrivacyIDAppContext(getResources().getInteger(R.integer.commanders_act_site_id), getResources().getInteger(R.integer.commanders_act_privacy_id), this);
        TCPrivacy.getInstance().initWithCustomPCM(getResources().getInteger(R.integer.commanders_act_site_id), getResources().getInteger(R.integer.commanders_act_privacy_id), this);

        // The Batch configuration is set before the lifecycle helper is registered and before the
        // push calls that follow.
        Batch.setConfig(new Config(getString(R.string.batch_api_key)));
        registerActivityLifecycleCallbacks(new BatchActivityLifecycleHelper());
        Batch.Push.requestNotificationPermission(SSApplication.this);
        Batch.Push.setSmallIconResourceId(R.drawable.push_small_icon);

        // maxMemory returns bytes; dividing by 1024 gives kilobytes, the unit sizeOf uses. For
        // example, a 256 MB heap gives 262144 KB and a cache of 32768 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;

        // The cache is static and is rebuilt on every onCreate, so it is null until the
        // application has been created.
        cachedImages = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are weighed in kilobytes to match the capacity. For example, a 1000x1000
                // ARGB_8888 bitmap has 4000000 bytes and counts as 3906.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Both consent flags default to false, so a user who has never answered gets every tracking
     * library disabled and Batch opted out.
     */
    public static void loadLibraries(Activity context) {
        if (SSUtils.getSharedPreferenceBooleanValue(context, "PRIVACY_CAT_1", false)) {
            final String appToken = context.getString(R.string.adjust_token);
            final String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(context, appToken, environment);
            config.setLogLevel(LogLevel.DEBUG);
            // The listener returns true for every deferred deep link without inspecting it.
            config.setOnDeeplinkResponseListener( deeplink -> {
                return true;
            } );
            Adjust.onCreate(config);
            Adjust.setEnabled(true);

            // Three granular options are added under the same partner key, each with the value
            // "1", and sent in a single sharing call.
            AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
            adjustThirdPartySharing.addGranularOption("google_dma", "eea", "1");
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", "1");
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", "1");
            Adjust.trackThirdPartySharing(adjustThirdPartySharing);

            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } else {
            Adjust.setEnabled(false);
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        }
        // Push consent is read independently of the analytics flag, so either one can be granted
        // without the other.
        if (SSUtils.getSharedPreferenceBooleanValue(context, "PRIVACY_CAT_5", false)) {
            Batch.optIn(context);
            Batch.onStart(context);
        } else {
            Batch.optOut(context);
        }
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.d("SSApplication", "Google Maps - The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("SSApplication", "Google Maps - The legacy version of the renderer is used.");
                break;
        }
    }
}
