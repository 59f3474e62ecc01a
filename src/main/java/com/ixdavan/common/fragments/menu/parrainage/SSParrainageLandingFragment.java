/*
 * Shows the parrainage landing screen as a modal child screen with two steps, each with text, an
 * image and a call-to-action button. The texts, image references and links all come from one
 * locally stored CMS widget. construct binds the views and styles both buttons, then reloadDatas
 * loads the widget into the shared widget field and fills each view whose parameter is non-empty.
 * A button tap reads that step's link from the same widget parameters and passes it to handleCta.
 * handleCta opens it through an ACTION_VIEW intent, either after turning a web URL into a deeplink
 * or directly when it already uses the custom scheme.
 */
package com.ixdavan.common.fragments.menu.parrainage;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSWidget;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.models.commons.SSUniversalLink;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

public class SSParrainageLandingFragment extends SSFragmentParent {

    /**
     * Filled by reloadDatas and left null until then or when no widget is stored; both CTA actions
     * return early while it is null.
     */
    private SSWidget widget;

    private TextView parrainageLandingHeaderTextView;

    private TextView parrainageLandingStep1Text1TextView;

    /**
     * ImageView target for the step 1 picture that Glide loads in reloadDatas.
     */
    private ImageView parrainageLandingStep1Image1TextView;

    private TextView parrainageLandingStep1Text2TextView;

    private Button parrainageLandingStep1CtaButton;

    private TextView parrainageLandingStep2Text1TextView;

    private ImageView parrainageLandingStep2Image1TextView;

    private TextView parrainageLandingStep2Text2TextView;

    private Button parrainageLandingStep2CtaButton;

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public boolean isModale() {
        return true;
    }

    /*
    ********************************************************************************************
    LIFECYCLE
    ********************************************************************************************
     */

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_parrainage_landing;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.parrainage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_parrainage_landing, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // construct needs the inflated view to look up its children; without one it stops here and
        // every view field stays null.
        if (getView() == null) {
            return;
        }

        parrainageLandingHeaderTextView = (TextView) getView().findViewById(R.id.parrainageLandingHeaderTextView);
        parrainageLandingStep1Text1TextView = (TextView) getView().findViewById(R.id.parrainageLandingStep1Text1TextView);
        parrainageLandingStep1Image1TextView = (ImageView) getView().findViewById(R.id.parrainageLandingStep1Image1TextView);
        parrainageLandingStep1Text2TextView = (TextView) getView().findViewById(R.id.parrainageLandingStep1Text2TextView);
        parrainageLandingStep1CtaButton = (Button) getView().findViewById(R.id.parrainageLandingStep1CtaButton);
        parrainageLandingStep2Text1TextView = (TextView) getView().findViewById(R.id.parrainageLandingStep2Text1TextView);
        parrainageLandingStep2Image1TextView = (ImageView) getView().findViewById(R.id.parrainageLandingStep2Image1TextView);
        parrainageLandingStep2Text2TextView = (TextView) getView().findViewById(R.id.parrainageLandingStep2Text2TextView);
        parrainageLandingStep2CtaButton = (Button) getView().findViewById(R.id.parrainageLandingStep2CtaButton);

        // Each button gets its own GradientDrawable with a yellow fill and a 2dp corner radius
        // converted to pixels by SSUtils.getValueInDP, so the two backgrounds do not share mutable
        // drawable state.
        GradientDrawable parrainageLandingStep1CtaButtonBackgroundDrawable = new GradientDrawable();
        parrainageLandingStep1CtaButtonBackgroundDrawable.setColor(ContextCompat.getColor(activity, R.color.ss_color_yellow));
        parrainageLandingStep1CtaButtonBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        parrainageLandingStep1CtaButton.setBackground(parrainageLandingStep1CtaButtonBackgroundDrawable);
        // The tap handlers read the link only when the button is tapped, so they use whatever
        // widget the last reloadDatas stored.
        parrainageLandingStep1CtaButton.setOnClickListener(view -> step1CtaAction());

        GradientDrawable parrainageLandingStep2CtaButtonBackgroundDrawable = new GradientDrawable();
        parrainageLandingStep2CtaButtonBackgroundDrawable.setColor(ContextCompat.getColor(activity, R.color.ss_color_yellow));
        parrainageLandingStep2CtaButtonBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        parrainageLandingStep2CtaButton.setBackground(parrainageLandingStep2CtaButtonBackgroundDrawable);
        parrainageLandingStep2CtaButton.setOnClickListener(view -> step2CtaAction());

        // This has to run after the view lookups because reloadDatas writes straight into those
        // fields.
        this.reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The navigation bar title, close button, hidden menu and hidden footer are set again on
        // every resume, since they live on the shared activity.
        activity.getNavigationBar().setTitle(getString(R.string.parrainage));
        activity.showNavigationBar(true);
        activity.getNavigationBar().showClose();
        activity.getNavigationBar().hideMenu();
        activity.showFooter(false);

        SSTracking.trackScreen(activity, "compte", "parrainage", "accueil");
    }

    /*
    ********************************************************************************************
    LOAD DATAS
    ********************************************************************************************
     */

    private void reloadDatas() {
        // The widget is looked up by the slug "parrainage-landing"; the result replaces whatever
        // was stored before.
        this.widget = SSCmsDAO.widget(activity, 0, null, "parrainage-landing", null);

        // With no widget or no params, the views keep the defaults from the layout.
        if (this.widget == null || this.widget.getParams() == null) {
            return;
        }

        // Every key is optional: an empty value leaves the layout text in place, while a non-empty
        // one is parsed as HTML, so markup such as <b>Hello</b> renders as bold "Hello".
        String headerText = SSJSONUtils.getStringValue(this.widget.getParams(), "header_text");
        if (headerText.length() > 0) {
            this.parrainageLandingHeaderTextView.setText(Html.fromHtml(headerText));
        }

        String step1Text1 = SSJSONUtils.getStringValue(this.widget.getParams(), "step_1_text_1");
        if (step1Text1.length() > 0) {
            this.parrainageLandingStep1Text1TextView.setText(Html.fromHtml(step1Text1));
        }

        String step1Image1 = SSJSONUtils.getStringValue(this.widget.getParams(), "step_1_img");
        if (step1Image1.length() > 0) {
            // The parameter holds a picture reference rather than a URL; pictureURL resolves it
            // with the noscale type, and Glide then loads it into the ImageView asynchronously.
            String step1Image1Url = this.widget.pictureURL(activity, SSPictureType.noscale, step1Image1);
            Glide
                    .with(activity)
                    .load(step1Image1Url)
                    .into(this.parrainageLandingStep1Image1TextView);
        }

        String step1Text2 = SSJSONUtils.getStringValue(this.widget.getParams(), "step_1_text_2");
        if (step1Text2.length() > 0) {
            this.parrainageLandingStep1Text2TextView.setText(Html.fromHtml(step1Text2));
        }

        String step1CtaText = SSJSONUtils.getStringValue(this.widget.getParams(), "step_1_cta_text");
        if (step1CtaText.length() > 0) {
            this.parrainageLandingStep1CtaButton.setText(Html.fromHtml(step1CtaText));
        }

        String step2Text1 = SSJSONUtils.getStringValue(this.widget.getParams(), "step_2_text_1");
        if (step2Text1.length() > 0) {
            this.parrainageLandingStep2Text1TextView.setText(Html.fromHtml(step2Text1));
        }

        // Step 2 repeats the step 1 pattern with the step_2_ keys and the second set of views.
        String step2Image1 = SSJSONUtils.getStringValue(this.widget.getParams(), "step_2_img");
        if (step2Image1.length() > 0) {
            String step2Image1Url = this.widget.pictureURL(activity, SSPictureType.noscale, step2Image1);
            Glide.with(activity).load(step2Image1Url).into(this.parrainageLandingStep2Image1TextView);
        }

        String step2Text2 = SSJSONUtils.getStringValue(this.widget.getParams(), "step_2_text_2");
        if (step2Text2.length() > 0) {
            this.parrainageLandingStep2Text2TextView.setText(Html.fromHtml(step2Text2));
        }

        String step2CtaText = SSJSONUtils.getStringValue(this.widget.getParams(), "step_2_cta_text");
        if (step2CtaText.length() > 0) {
            this.parrainageLandingStep2CtaButton.setText(Html.fromHtml(step2CtaText));
        }
    }

    /**
     * A null or empty link does nothing.
     */
    private void handleCta(String url) {
        if (url == null || url.length() == 0) {
            return;
        }

        // Web links are converted to deeplinks through the universal link table
        if (url.startsWith(SSUtils.getSSAppBaseUrl(activity)) || url.startsWith("https://www.brand.example")) {
            List<SSUniversalLink> universalLinks = SSSetupDAO.universalLinks(activity);
            // The first universal link whose matchAndConvert returns a non-empty deeplink is
            // launched and the loop stops; if none matches, the tap does nothing.
            for (SSUniversalLink universalLink : universalLinks) {
                String deeplink = universalLink.matchAndConvert(url);
                if (deeplink != null && deeplink.length() > 0) {
                    Intent universalLinkIntent = new Intent(Intent.ACTION_VIEW);
                    universalLinkIntent.setData(Uri.parse(deeplink));
                    startActivity(universalLinkIntent);

                    break;
                }
            }
        } else if (url.startsWith("ixdavan://")) {
            Intent universalLinkIntent = new Intent(Intent.ACTION_VIEW);
            universalLinkIntent.setData(Uri.parse(url));
            startActivity(universalLinkIntent);
        }
    }

    /*
    ********************************************************************************************
    ACTIONS
    ********************************************************************************************
     */

    public void step1CtaAction() {
        if (this.widget == null) {
            return;
        }

        // The link is read at tap time from the same params as the labels; an empty value means
        // the tap has no effect.
        String step1CtaLink = SSJSONUtils.getStringValue(this.widget.getParams(), "step_1_cta_link");
        if (step1CtaLink.length() > 0) {
            this.handleCta(step1CtaLink);
        }
    }

    public void step2CtaAction() {
        if (this.widget == null) {
            return;
        }

        // Same flow as step 1, using the step_2_cta_link key.
        String step2CtaLink = SSJSONUtils.getStringValue(this.widget.getParams(), "step_2_cta_link");
        if (step2CtaLink.length() > 0) {
            this.handleCta(step2CtaLink);
        }
    }
}
