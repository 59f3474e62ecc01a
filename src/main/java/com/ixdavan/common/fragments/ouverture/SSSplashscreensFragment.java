/*
 * Shows one promotional banner in a modal, taking its image, button text and link from the
 * SSSplashscreen handed in through setSplashscreen. That call has to come before construct,
 * because loadDatas does nothing when the field is null. The image is fetched with Glide while the
 * activity loader is shown. onResume sends screen, impression and promotion-view tracking. Each
 * tap handler selects the carte tab in the footer and sets a new SSCarteFragment. The image and
 * action button also open "ixdavan:" links, and the skip button instead opens the activity's
 * pending deep link token.
 */
package com.ixdavan.common.fragments.ouverture;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentModaleFragment;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.tracking.SSTracking;

public class SSSplashscreensFragment extends SSFragmentModaleFragment {
    /**
     * Set only through setSplashscreen, then read by loadDatas, onResume and the image and button
     * click handlers.
     */
    private SSSplashscreen splashscreen;

    private ImageView banniereImageView;

    private Button ignorerBanierreButton;
    private Button actionButton;
    private RelativeLayout banniereConstraintLayout;

    /**
     * Overwritten with the splashscreen's link in loadDatas, and checked for the "ixdavan:" prefix
     * by the image and action-button handlers.
     */
    private String actionLink = "";


    public SSSplashscreensFragment() {
        super();
    }

    public void setSplashscreen(SSSplashscreen splashscreen) {
        this.splashscreen = splashscreen;
    }

    @Override
    protected int getModaleViewLayout() {
        return R.layout.fragment_splashscreens;
    }

    @Override
    protected String getModaleTitle() {
        return null;
    }

    @Override
    public boolean isChildren() {


        return false;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        super.construct(savedInstanceState);
        // The views below are looked up in the inflated modal view, so when there is none, both
        // view binding and data loading are skipped.
        if (getView() == null)
            return;

        this.ignorerBanierreButton = getView().findViewById(R.id.ignorerBanierreButton);
        this.actionButton = getView().findViewById(R.id.actionButton);
        this.banniereImageView = getView().findViewById(R.id.banniereImageView);
        this.banniereConstraintLayout = getView().findViewById(R.id.banniereConstraintLayout);
        loadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        SSTracking.trackScreen(activity, "connexion", "push/promo");
        // The picture value, turned into text with String.valueOf, is sent as the event label for
        // the "push" impression.
        SSTracking.trackEvent(activity, "impression", "push", String.valueOf(splashscreen.getPicture()), "connexion/push/promo");
        SSTracking.trackViewPromotion(activity, splashscreen);
    }

    /**
     * Binds the splashscreen to the views and installs every click listener, so when splashscreen
     * is null the banner is never made visible and no button reacts.
     */
    private void loadDatas() {
        if (splashscreen == null)
            return;
        banniereConstraintLayout.setVisibility(View.VISIBLE);
        String textButton = splashscreen.getLinkText();
        String img = splashscreen.pictureURL(activity, SSPictureType.splashscreen);
        this.actionLink = splashscreen.getLink();

        this.actionButton.setText(textButton);

        // The loader goes up before the request, and both Glide callbacks take it down, so it
        // clears whether the image arrives or fails.
        activity.showLoader(true);

        Glide.with(this.activity)
                .load(img)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        activity.showLoader(false);
                        banniereImageView.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // On failure only the loader is hidden, and the image view keeps whatever
                        // drawable it already had.
                        super.onLoadFailed(errorDrawable);
                        activity.showLoader(false);
                    }
                });

        // Skipping opens the carte with no promotion tracking. Afterwards, if the activity holds a
        // non-empty deep link token, that token is opened as an ACTION_VIEW intent.
        ignorerBanierreButton.setOnClickListener(v -> {
            activity.getNavigationFooterView().selectCarte();
            activity.setFragment(new SSCarteFragment(), true);

            if (activity.getDeeplinkToken().length() > 0) {
                Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);
                deepLinkIntent.setData(Uri.parse(activity.getDeeplinkToken()));
                startActivity(deepLinkIntent);
            }
        });
        banniereImageView.setOnClickListener(view -> {
            // Only "ixdavan:" links are tracked and opened as an intent. Any other link is
            // ignored, but the carte is opened in every case.
            if (actionLink.startsWith("ixdavan:")) {
                SSTracking.trackSelectPromotion(activity, splashscreen);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionLink));
                startActivity(intent);
            }
            activity.getNavigationFooterView().selectCarte();
            activity.setFragment(new SSCarteFragment(), true);

        });
        // Same rule as tapping the image: open "ixdavan:" links, then always go to the carte.
        actionButton.setOnClickListener(v -> {
            if (actionLink.startsWith("ixdavan:")) {
                SSTracking.trackSelectPromotion(activity, splashscreen);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionLink));
                startActivity(intent);
            }
            activity.getNavigationFooterView().selectCarte();
            activity.setFragment(new SSCarteFragment(), true);

        });


    }

}
