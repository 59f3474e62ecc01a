/*
 * Shows consent text with clickable links and three buttons that refuse all, accept all or open
 * detailed settings. Refuse and accept both record the choice through TCPrivacy as a map of
 * privacy categories. They also mirror categories 1 and 5 as booleans in shared preferences, set
 * PRIVACY_ASK, reload libraries through SSApplication and close the screen. Link taps open the URL
 * in another app, first typed as a PDF. The text comes from a string resource parsed as HTML once
 * the views are wired.
 */
package com.ixdavan.common.fragments.menu.consentement;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.SSApplication;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSUtils;
import com.zentatix.lib.privacy.ETCConsentAction;
import com.zentatix.lib.privacy.ETCConsentSource;
import com.zentatix.lib.privacy.TCPrivacy;

import java.util.HashMap;
import java.util.Map;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class SSConsentementFragment extends SSFragmentParent {

    /**
     * Kept as a field because reloadDatas sets its text after construct has wired it.
     */
    private TextView consentementContentTextView;

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public boolean isModale() {
        return false;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_consentement;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.parrainage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consentement, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) {
            return;
        }

        consentementContentTextView = getView().findViewById(R.id.consentementContentTextView);
        Button consentementRefuserButton = getView().findViewById(R.id.consentementRefuserButton);
        Button consentementAccepterButton = getView().findViewById(R.id.consentementAccepterButton);
        Button consentementParametreButton = getView().findViewById(R.id.consentementParametreButton);

        Linkify.addLinks(consentementContentTextView, Linkify.ALL);
        consentementContentTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());

        BetterLinkMovementMethod.linkify(Linkify.ALL, consentementContentTextView)
                .setOnLinkClickListener((textView, url) ->  {
                    // Removes any double quotes and backslashes picked up with the matched link
                    // before the Uri is built.
                    String urlString = url.replace("\"", "").replace("\\", "");

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // Typed as PDF so a PDF viewer opens the link. If no activity handles it,
                        // the link is opened again without a type.
                        intent.setDataAndType(Uri.parse(urlString), "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                    } catch (Exception notHandled) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
                        } catch (Exception ignored) {
                        }
                    }

                    // Returning true marks the click as handled, so the movement method does not
                    // also open the link itself.
                    return true;
                })
                .setOnLinkLongClickListener((textView, url) -> true);

        // Wraps the refuse button's existing label in an UnderlineSpan over its full length, so it
        // is drawn as underlined text.
        SpannableString content = new SpannableString(consentementRefuserButton.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        consentementRefuserButton.setText(content);
        consentementRefuserButton.setOnClickListener(view -> refuserAction());
        SSUtils.setCustomBackground(consentementAccepterButton, ContextCompat.getColor(activity, R.color.ss_color_light), SSUtils.getValueInDP(activity, 24));
        consentementAccepterButton.setOnClickListener(view -> accepterAction());
        SSUtils.setCustomBackground(consentementParametreButton, 0, SSUtils.getValueInDP(activity, 24), SSUtils.getValueInDP(activity, 1), Color.BLACK);
        consentementParametreButton.setOnClickListener(view -> parametreAction());

        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records a screen view named rgpd each time the fragment resumes.
        SSTracking.trackScreen(activity, "rgpd", "rgpd");
    }

    private void reloadDatas() {
        // Backslashes are removed from the resource text before HTML parsing; legacy mode
        // separates block elements with blank lines.
        consentementContentTextView.setText(HtmlCompat.fromHtml(getString(R.string.consentement_text).replace("\\", ""), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Saves categories 1 and 5 as "0" and category 14 as "2", tagged as RefuseAll from the privacy
     * center. The same two categories are stored as false in shared preferences, PRIVACY_ASK is
     * set true as in accepterAction, and loadLibraries runs only after the preferences are
     * written.
     */
    private void refuserAction() {
        Map<String, String> consent = new HashMap<>();
        consent.put("PRIVACY_CAT_14", "2");
        consent.put("PRIVACY_CAT_1", "0");
        consent.put("PRIVACY_CAT_5", "0");

        TCPrivacy.getInstance().saveConsentFromConsentSourceWithPrivacyAction(consent, ETCConsentSource.PrivacyCenter, ETCConsentAction.RefuseAll);

        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_1", false);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_5", false);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_ASK", true);
        SSApplication.loadLibraries(activity);

        activity.back(true);
    }

    /**
     * Mirrors refuserAction, with categories 1 and 5 as "1" and true, tagged AcceptAll; category
     * 14 gets "2" in both actions.
     */
    private void accepterAction() {
        Map<String, String> consent = new HashMap<>();
        consent.put("PRIVACY_CAT_14", "2");
        consent.put("PRIVACY_CAT_1", "1");
        consent.put("PRIVACY_CAT_5", "1");

        TCPrivacy.getInstance().saveConsentFromConsentSourceWithPrivacyAction(consent, ETCConsentSource.PrivacyCenter, ETCConsentAction.AcceptAll);

        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_1", true);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_5", true);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_ASK", true);
        SSApplication.loadLibraries(activity);

        activity.back(true);
    }

    /**
     * Pushes the settings fragment onto the back stack; its listener calls activity.back(false)
     * when it fires, while refuse and accept call back(true).
     */
    private void parametreAction() {
        SSParametreFragment parametreFragment = new SSParametreFragment();
        parametreFragment.setOnParametreFragmentListener(() -> activity.back(false));
        activity.addFragmentToBackStack(parametreFragment, true);
    }
}
