/*
 * Shows a modal screen that confirms the delivery-zone request or the user's choice to skip it.
 * The caller sets the envoyer flag through the chained setEnvoyer before the fragment is added.
 * SSZoneFormulaireFragment sets the flag to true after a successful subscription and to false when
 * the user declines. The flag decides which message construct displays. The close and "no thank
 * you" buttons both go back, and the shop button opens the click and collect screen through a
 * deep-link intent. onResume hides the activity's shared chrome and records a screen view.
 */
package com.ixdavan.common.fragments.carte.livraison;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSUtils;

// Modal
public class SSZoneConfirmationFragment extends SSFragmentParent {
    /**
     * Selects the message in construct: true picks the c_est_enregistre… string, false the
     * pas_de_probleme… string. It stays false when setEnvoyer is never called.
     */
    boolean envoyer = false;

    /**
     * Returns this so creation and configuration can be chained. It has to be called before
     * construct reads the flag.
     */
    public SSZoneConfirmationFragment setEnvoyer(boolean envoyer) {
        this.envoyer = envoyer;
        return this;
    }

    // Override
    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.livraison);
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_zone_confirmation;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public boolean isModale() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout that getViewLayout reports. Passing false for attachToRoot
        // leaves attaching the view to the fragment framework.
        return inflater.inflate(R.layout.fragment_zone_confirmation, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // With no view, none of the lookups below can succeed, so no listener or text is set.
        if (getView() == null) return;

        // View
        ImageButton zoneConfirmationCloseButton = getView().findViewById(R.id.zoneConfirmationCloseButton);
        ImageView zoneConfirmationLogoImageView = getView().findViewById(R.id.zoneConfirmationLogoImageView);
        TextView zoneConfirmationMessageTextView = getView().findViewById(R.id.zoneConfirmationMessageTextView);
        Button zoneConfirmationBoutiqueButton = getView().findViewById(R.id.zoneConfirmationBoutiqueButton);
        Button zoneConfirmationNoThankYouButton = getView().findViewById(R.id.zoneConfirmationNoThankYouButton);

        // Listener
        zoneConfirmationCloseButton.setOnClickListener(v -> closeAction());

        // Logo animation
        AnimationDrawable livraisonAnimationDrawable = SSUtils.getAnimationDrawable(activity, zoneConfirmationLogoImageView, "ss_sprite_livraison.png",24, 140, 140);
        // The helper can return null, and the logo then stays static instead of failing.
        if (livraisonAnimationDrawable != null) livraisonAnimationDrawable.start();

        // TextView
        zoneConfirmationMessageTextView.setText(getString(envoyer ? R.string.c_est_enregistre_nous_vous_dirons_quand_nous_aurons_des_nouvelles : R.string.pas_de_probleme_cherchez_vous_meme_la_boutique_la_plus_proche));

        // Button
        GradientDrawable zoneConfirmationBoutiqueButtonBackgroundDrawable = new GradientDrawable();
        // Builds the background in code: the medium color with a 2 dp corner radius, converted to
        // pixels by SSUtils.getValueInDP.
        zoneConfirmationBoutiqueButtonBackgroundDrawable.setColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
        zoneConfirmationBoutiqueButtonBackgroundDrawable.setCornerRadius(SSUtils.getValueInDP(activity, 2));
        zoneConfirmationBoutiqueButton.setBackground(zoneConfirmationBoutiqueButtonBackgroundDrawable);

        // Listener
        zoneConfirmationBoutiqueButton.setOnClickListener(v -> boutiqueAction());
        // Declining and closing share one action, so both simply leave this modal.
        zoneConfirmationNoThankYouButton.setOnClickListener(v -> closeAction());
    }

    @Override
    public void onResume() {
        // The navigation bar, footer and cart are hidden on every resume rather than once in
        // construct, so returning to this screen hides them again.
        super.onResume();

        // NavigationBar off
        activity.showNavigationBar(false);

        // Footer off
        activity.showFooter(false);

        // Cart off
        activity.showCart(false);

        // Tracking
        SSTracking.trackScreen(activity, "livraison", "zone_confirmation", true);
    }

    // Actions
    private void closeAction() {
        // Dismisses the keyboard before going back so it does not stay open over the previous
        // screen.
        SSUtils.hideKeyboard(activity);
        activity.onBackPressed();
    }

    private void boutiqueAction() {
        Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);
        // Opens the click and collect screen through the app's own deep link. This needs an
        // activity registered for the ixdavan scheme to resolve the intent.
        deepLinkIntent.setData(Uri.parse("ixdavan://clic_collect"));
        startActivity(deepLinkIntent);
    }
}
