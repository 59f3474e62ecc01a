/*
 * Shows a welcome modal screen with a looping video and an animated spinner, and greets the
 * signed-in customer. construct looks up the views and then starts the animation and the video.
 * Between onStart and onStop the fragment listens on the default EventBus. A type 3 message
 * carrying a JSONObject is handed to the UI thread, where the title is set to a greeting with the
 * customer's first name, or to a plain greeting. onResume hides the modal navigation bar and the
 * activity's navigation bar and footer, then records the screen view.
 */
package com.ixdavan.common.fragments.ouverture;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentModaleFragment;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.yqritc.scalablevideoview.ScalableVideoView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class SSBienvenueFragment extends SSFragmentModaleFragment {

    private RelativeLayout bienvenueContentLayout;
    private TextView bienvenueTitleTextView;
    private ScalableVideoView bienvenueVideoView;
    private ImageView bienvenueSpinnerImageView;
    /**
     * Only stored and returned by its accessors; nothing else in this class reads it.
     */
    private String nom;

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        super.construct(savedInstanceState);

        // Without an inflated view the fields stay null and loadDatas is skipped, so showContent
        // only works after construct has passed this check.
        if (getView() == null) {
            return;
        }

        bienvenueContentLayout = (RelativeLayout) getView().findViewById(R.id.bienvenueContentLayout);
        bienvenueTitleTextView = (TextView) getView().findViewById(R.id.bienvenueTitleTextView);
        bienvenueVideoView = (ScalableVideoView) getView().findViewById(R.id.bienvenueVideoView);
        bienvenueSpinnerImageView = (ImageView) getView().findViewById(R.id.bienvenueSpinnerImageView);

        loadDatas();
    }

    private void loadDatas() {

        AnimationDrawable bienvenueAnimationDrawable = SSUtils.getAnimationDrawable(activity, bienvenueSpinnerImageView, "ss_sprite_logo.png", 70, 80, 80, 28);
        // The helper may return null, in which case the spinner simply stays still.
        if (bienvenueAnimationDrawable != null) bienvenueAnimationDrawable.start();

        try {
            bienvenueVideoView.setAssetData("prehome-appv2.720p.standard.mp4");
            bienvenueVideoView.setLooping(true);
            // Playback starts in the prepared callback, so it begins only once the player is
            // ready, and the earlier setLooping makes it repeat.
            bienvenueVideoView.prepare(mp1 -> bienvenueVideoView.start());

        } catch (Exception e) {
            // A failure while setting or preparing the asset is only logged, and the screen stays
            // up without video.
            SSUtils.log("SSBienvenueFragment", "Error loadDatas : " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (navigationBarModale != null) {
            navigationBarModale.setVisibility(View.GONE);
        }

        activity.showNavigationBar(false);
        activity.showFooter(false);
        SSTracking.trackScreen(activity, "connexion", "bienvenue");
    }

    @Override
    protected int getModaleViewLayout() {
        return R.layout.fragment_bienvenue;
    }

    @Override
    protected String getModaleTitle() {
        return "";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with the unregister in onStop, so bus messages are received only
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onBusEventReceived(SSBusMessage event) {
        // Type 1 passes this filter, but only type 3 changes the title below.
        if (event != null && (event.getType() == 1 || event.getType() == 3) && event.getObject() instanceof JSONObject) {

            if (event.getType() == 3) {
                final JSONObject customerJSON = (JSONObject) event.getObject();
                // The subscriber runs on the posting thread by default, so the view update is
                // posted to the UI thread.
                activity.runOnUiThread(() -> reloadCustomer(customerJSON));
            }
        }
    }

    private void reloadCustomer(JSONObject customerJSON) {
        // The view may have been destroyed before the posted runnable runs.
        if (getView() == null) {
            return;
        }

        String idCustomer = SSJSONUtils.getStringValue(customerJSON, "id_customer");
        // With a non-empty id and firstname, the {{0}} placeholder in bienvenue_x is replaced by
        // the name. A missing id or an empty name falls back to the plain bienvenue string.
        if (idCustomer.length() > 0) {
            String firstname = SSJSONUtils.getStringValue(customerJSON, "firstname");
            if (firstname.length() > 0) {
                bienvenueTitleTextView.setText(getString(R.string.bienvenue_x).replace("{{0}}", firstname));
            } else {
                bienvenueTitleTextView.setText(getString(R.string.bienvenue));
            }
        } else {
            bienvenueTitleTextView.setText(getString(R.string.bienvenue));
        }
    }

    public void showContent(boolean display) {
        bienvenueContentLayout.setVisibility(display ? View.VISIBLE : View.GONE);
    }
}
