/*
 * Builds one pager page per Instagram post: a scrollable layout with the post image, an optional
 * caption and a two-column grid of the products the post links to. instantiateItem inflates, fills
 * and adds each page to the pager's container, and destroyItem removes it again, so the page view
 * itself is the key that isViewFromObject compares. Products are looked up in one batch by id
 * through SSCarteDAO. A tap on a product button re-reads that product for the current day, hour
 * and date before opening its screen. Over-scrolling a page stretches and shifts its image.
 */
package com.ixdavan.common.adapter.actualites;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.carte.SSCustomBoxFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.actualite.SSProduitInstagramButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter;

public class SSInstagramPagerAdapter extends PagerAdapter {

    // Data
    private final Context context;
    /**
     * Read by position in getCount and instantiateItem, so page i always shows instagrams.get(i).
     */
    private final List<SSInstagram> instagrams;

    // Constructor
    public SSInstagramPagerAdapter(Context context, List<SSInstagram> instagrams) {
        this.context = context;
        this.instagrams = instagrams;
    }

    // Destroy view
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The object handed back is the layout returned by instantiateItem, so it can be removed
        // directly as a View.
        collection.removeView((View) view);
    }

    // Count
    @Override
    public int getCount() {
        return this.instagrams.size();
    }

    // View from object
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // True only for the very same instance, matching instantiateItem returning the page view
        // itself as its key.
        return view == object;
    }

    // Instantiate item
    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {

        // Layout inflater
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false so the layout params come from the container; it is
        // attached by hand with addView at the end of this method.
        ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.adapter_pager_instagram, collection, false);

        // Views
        ScrollView instagramScrollView = (ScrollView) layout.findViewById(R.id.instagramScrollView);
        ImageView instagramPostImageView = (ImageView) layout.findViewById(R.id.instagramPostImageView);
        TextView instagramPresentationTextView = (TextView) layout.findViewById(R.id.instagramPresentationTextView);
        LinearLayout instagramProduitsLayout = (LinearLayout) layout.findViewById(R.id.instagramProduitsLayout);

        // Instagram
        SSInstagram instagram = this.instagrams.get(position);

        // Scroll view
        OverScrollDecoratorHelper.setUpOverScroll(instagramScrollView);
        // A second vertical bounce decorator on the same scroll view, kept so its update listener
        // can report the over-scroll offset used for the image effect.
        IOverScrollDecor vertOverScrollDecorator = new VerticalOverScrollBounceEffectDecorator(new ScrollViewOverScrollDecorAdapter(instagramScrollView));
        vertOverScrollDecorator.setOverScrollUpdateListener((decor, state, offset) -> {
            // Only offsets above zero change the image; an offset of zero or below leaves the
            // image as it was last set.
            if (offset > 0) {

                // Scale
                float scale = 1f + (offset / 400f / 2f);

                // Animations
                ObjectAnimator translationAnimation = ObjectAnimator.ofFloat(instagramPostImageView, "translationY", instagramPostImageView.getY(), -offset);

                ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(instagramPostImageView, "scaleX", instagramPostImageView.getScaleX(), scale);

                ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(instagramPostImageView, "scaleY", instagramPostImageView.getScaleY(), scale);

                // Duration & Start
                translationAnimation.setDuration(0);
                // Zero durations make the set apply the new translation and scale at once, so the
                // image follows each listener call with no lag.
                scaleXAnimation.setDuration(0);
                scaleYAnimation.setDuration(0);

                AnimatorSet animatorSet = new AnimatorSet();
                // Translation and both scales start together; translationY ends at -offset, moving
                // the image up by as many pixels as the over-scroll.
                animatorSet.play(translationAnimation).with(scaleXAnimation).with(scaleYAnimation);
                animatorSet.start();
            }
        });

        // Produits
        HashMap<String, SSProduit> temps = SSCarteDAO.produitsWithIds(context, instagram.getProduits());
        List<SSProduit> produits = new ArrayList<>();
        for (int i = 0; i < instagram.getProduits().length(); i++) {
            try {

                // Produit
                String idProduit = instagram.getProduits().getString(i);
                SSProduit produit = temps.get(idProduit);
                produits.add(produit);
            }
            catch (Exception e) {
                // A failed read of one id is logged and that entry is skipped, so the remaining
                // products still appear.
                SSUtils.log("SSInstagramPagerAdapter", "Error instantiateItem : " + e.getMessage());
            }
        }

        // Picture (if needed)
        if (instagram.getImageLarge().length() > 0) {
            // Glide loads the large image asynchronously into the page; an empty URL takes the
            // else branch and leaves the image view empty.
            Glide.with(context).load(instagram.getImageLarge()).into(instagramPostImageView);
        }
        else {
            instagramPostImageView.setImageDrawable(null);
        }

        // Presentation (if needed)
        if (instagram.getPresentation().length() > 0) {
            // The caption is shown only when it is non-empty; otherwise the view is GONE so it
            // takes no space.
            instagramPresentationTextView.setText(instagram.getPresentation());
            instagramPresentationTextView.setVisibility(View.VISIBLE);
        }
        else {
            instagramPresentationTextView.setVisibility(View.GONE);
        }

        // Produits
        instagramProduitsLayout.removeAllViews();
        // Holds the row being filled: a new row is made at each even index, and every button is
        // added to whichever row is current.
        LinearLayout currentProduitLayout = null;

        // Click
        SSProduitInstagramButton.OnProduitInstagramButtonListener onProduitInstagramButtonListener = (produitButton, produit) -> {

            // Informations
            int currentJour = SSGeolocation.shared().currentJour(context);
            // Day, hour and date are read from SSGeolocation at tap time, so availability is
            // judged when the user taps, not when the page was built.
            int currentHeure = SSGeolocation.shared().currentHeure(context);
            Date currentDate = SSGeolocation.shared().currentDate(context);

            // Base activity
            BaseActivity baseActivity = (BaseActivity) context;

            // Produit
            SSProduit prod = SSCarteDAO.produit(context, produit.getIdProduit(), currentJour, currentHeure, currentDate);
            // The context must be a BaseActivity, which is only checked when a product is tapped.
            // A null result shows the alert built from the not-available-for-this-time strings
            // instead of opening a screen.
            if (prod != null) {

                // Custom box
                if (SSCarteDAO.isCustomBox(context, produit.getIdProduit())) {

                    // Custom box fragment
                    SSCustomBoxFragment customBoxFragment = new SSCustomBoxFragment();
                    // Products flagged as custom boxes open SSCustomBoxFragment and any other
                    // product opens SSProduitFragment, both pushed on the back stack with the
                    // re-read product. The view event is tracked only after a fragment was opened,
                    // never in the alert branch.
                    customBoxFragment.setProduit(prod);
                    baseActivity.addFragmentToBackStack(customBoxFragment, true, true);
                }
                else {

                    // Produit fragment
                    SSProduitFragment produitFragment = new SSProduitFragment();
                    produitFragment.setProduit(prod);
                    baseActivity.addFragmentToBackStack(produitFragment, true, true);
                }

                // Tracking
                SSTracking.trackViewItem(context, prod, null);
            }
            else {
                baseActivity.showAlertDialog(context.getString(R.string.action_impossible), context.getString(R.string.ce_produit_n_est_pas_disponible_pour_cet_horaire), context.getString(R.string.ok), null);
            }
        };

        // Parcours produits
        for (int i = 0; i < produits.size(); i++) {

            // Produit
            SSProduit produit = produits.get(i);

            // Produit layout
            if (i % 2 == 0) {
                // Each even index starts a new horizontal row that fills the width, so products
                // are laid out two per row.
                currentProduitLayout = new LinearLayout(context);
                LinearLayout.LayoutParams currentProduitLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                currentProduitLayout.setLayoutParams(currentProduitLayoutParams);
                currentProduitLayout.setOrientation(LinearLayout.HORIZONTAL);
                instagramProduitsLayout.addView(currentProduitLayout);
            }

            // Produit button
            SSProduitInstagramButton produitInstagramButton = new SSProduitInstagramButton(context);
            // Zero width with weight 1 splits each row equally between its buttons; the height is
            // SSUtils.getValueInDP of 280.
            LinearLayout.LayoutParams currentProduitLayoutParams = new LinearLayout.LayoutParams(0, SSUtils.getValueInDP(context, 280), 1);
            produitInstagramButton.setLayoutParams(currentProduitLayoutParams);
            produitInstagramButton.setOnProduitInstagramButtonListener(onProduitInstagramButtonListener);
            produitInstagramButton.loadProduit(produit);
            // currentProduitLayout is set by this point, because index 0 is even and creates the
            // first row before any button is added.
            currentProduitLayout.addView(produitInstagramButton);

            // Séparateur (si nécessaire / Vertical)
            if (i % 2 == 0 && i < produits.size() - 1) {
                // After the left button of a row that has a right partner, a thin vertical line
                // goes between the two buttons.
                View separatorView = new View(context);
                LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(SSUtils.getValueInDP(context, 0.5f), LinearLayout.LayoutParams.MATCH_PARENT);
                separatorView.setLayoutParams(separatorViewLayoutParams);
                separatorView.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_medium));
                separatorView.setAlpha(0.5f);
                currentProduitLayout.addView(separatorView);
            }
            else if (i % 2 == 1 && i < produits.size() - 1) {
                // After a row's right button, unless it is the last product, a horizontal line
                // with 20 margins on every side goes into the outer list between rows. With three
                // products: row one holds button 0, a vertical line and button 1, then comes a
                // horizontal line, then row two holds button 2 and a Space.
                View separatorView = new View(context);
                LinearLayout.LayoutParams separatorViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(context, 0.5f));
                separatorViewLayoutParams.setMargins(SSUtils.getValueInDP(context, 20), SSUtils.getValueInDP(context, 20), SSUtils.getValueInDP(context, 20), SSUtils.getValueInDP(context, 20));
                separatorView.setLayoutParams(separatorViewLayoutParams);
                separatorView.setBackgroundColor(ContextCompat.getColor(context, R.color.ss_color_medium));
                separatorView.setAlpha(0.5f);
                instagramProduitsLayout.addView(separatorView);
            }

            // Si dernier élément impair
            if (i % 2 == 0 && i == produits.size() - 1) {
                // A lone last product at an even index gets a Space of the same weight and height,
                // so it keeps half the width instead of stretching across the row.
                Space space = new Space(context);
                LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(0, SSUtils.getValueInDP(context, 280), 1);
                space.setLayoutParams(spaceLayoutParams);
                currentProduitLayout.addView(space);
            }
        }

        // Add view
        collection.addView(layout);
        // The page is added to the pager container before being returned as its key.
        return layout;
    }
}
