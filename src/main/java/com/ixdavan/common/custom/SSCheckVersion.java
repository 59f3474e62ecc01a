/*
 * Compares the version name shown on the app's store listing with the installed one and offers an
 * update dialog when they differ, throttled per version. checkVersion queues a GET on a shared
 * Volley queue. The response callback extracts the listed version with a regex and then consults
 * two preferences: "dontRemind" holds a version the user declined, and "nbAttempt" plus the
 * version counts checks after "remind later". The dialog shows when that count is 0 or above
 * NB_MAX_OPEN_UPDATE; otherwise the count is incremented.
 */
package com.ixdavan.common.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.utils.SSUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSCheckVersion {

    /**
     * After "remind later" stores 1, the checks that read 1 through 10 only increment the count.
     * The next check reads 11 and shows the dialog, so 10 checks are skipped.
     */
    private final static int NB_MAX_OPEN_UPDATE = 10;

    /**
     * Built from the application context so this long-lived static reference is not tied to the
     * activity passed in first.
     */
    private static RequestQueue requestQueue;

    /**
     * Returns right after queueing, because the request runs asynchronously.
     */
    public static void checkVersion(BaseActivity context) {
        final String appPackageName = context.getPackageName();

        // A single Volley queue is shared across calls. Network errors are ignored by the empty
        // error listener.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        String url = "https://play.google.com/store/apps/details?id=" + appPackageName;

        // Volley delivers the response on the main thread, which lets this callback build and show
        // a dialog directly. The activity passed in must still be usable at that time.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            // Captures the text of the span that follows a div reading "Current Version". If the
            // page has no such markup, find fails and nothing happens.
            Pattern pattern = Pattern.compile("<div[^>]*?>Current\\sVersion</div><div><span[^>]*?>(.*?)</span></div>");

            Matcher matcher = pattern.matcher(response);
            if (matcher.find()) {
                // group(1) is the captured version text, without the surrounding tags.
                final String latestVersion = matcher.group(1);
                try {
                    // Skips an empty capture and the literal text "null".
                    if (!latestVersion.equals("null") && latestVersion.length() > 0) {
                        String version;
                        try {
                            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            version = pInfo.versionName;
                            // This is string inequality, not ordering, so any different name
                            // counts as an update. Installed "2.1" against listed "2.0" also
                            // prompts.
                            if (version != null && !version.equals(latestVersion)) {

                                String dontRemind = SSUtils.getSharedPreferenceValue(context, "dontRemind");
                                // Declining one version silences only that version; a later,
                                // different version prompts again.
                                if (!dontRemind.equals(latestVersion)) {

                                    // The version is part of the key, so the count for one version
                                    // does not affect another.
                                    int nbAttempt = SSUtils.getSharedPreferenceIntValue(context, "nbAttempt" + latestVersion);

                                    if (nbAttempt == 0 || nbAttempt > NB_MAX_OPEN_UPDATE) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                        // Reset before showing. Only "remind later" writes 1, so
                                        // after "update" or any other close the count stays 0 and
                                        // the next check shows the dialog again while the versions
                                        // still differ.
                                        SSUtils.setSharedPreferenceValue(context, "nbAttempt" + latestVersion, 0);

                                        LayoutInflater inflater = context.getLayoutInflater();
                                        // Inflate and set the layout for the dialog
                                        // Pass null as the parent view because its going in the dialog layout
                                        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                                        builder.setView(dialogView);

                                        TextView titreDialog = dialogView.findViewById(R.id.titreDialog);
                                        TextView contenuDialog = dialogView.findViewById(R.id.contenuDialog);
                                        TextView makeUpdate = dialogView.findViewById(R.id.makeUpdate);
                                        TextView remind = dialogView.findViewById(R.id.remind);
                                        TextView dontAsk = dialogView.findViewById(R.id.dontAsk);

                                        final Dialog dialog = builder.create();
                                        // Back and outside taps cannot dismiss it, so only the
                                        // three buttons close it.
                                        dialog.setCancelable(false);

                                        // The title string's "{{0}}" placeholder is replaced with
                                        // the listed version.
                                        titreDialog.setText(context.getResources().getString(R.string.version_x_disponible).replace("{{0}}", latestVersion));
                                        contenuDialog.setText(context.getResources().getString(R.string.pour_continuer_d_utiliser_correctement_sushi_shop_android));

                                        makeUpdate.setOnClickListener(v -> {

                                            dialog.cancel();
                                            try {
                                                // Opens the same listing URL. A failure such as no
                                                // app able to handle it is printed and the dialog
                                                // stays closed.
                                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });

                                        remind.setOnClickListener(v -> {
                                            // Writes the same per-version key read above.
                                            SSUtils.setSharedPreferenceValue(context, "nbAttempt" + latestVersion, 1);
                                            // The next check reads 1, which falls in the throttled
                                            // range.
                                            dialog.cancel();
                                        });

                                        dontAsk.setOnClickListener(v -> {
                                            SSUtils.setSharedPreferenceValue(context, "dontRemind", latestVersion);
                                            dialog.cancel();
                                        });

                                        dialog.show();
                                    } else {
                                        SSUtils.setSharedPreferenceValue(context, "nbAttempt" + latestVersion, nbAttempt + 1);
                                    }
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        System.out.print(latestVersion);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, error -> {
        });

        requestQueue.add(stringRequest);
    }
}
