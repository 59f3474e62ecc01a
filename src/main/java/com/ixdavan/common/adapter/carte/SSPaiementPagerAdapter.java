/*
 * Drives a two-page ViewPager2 for choosing a payment: page 0 lists payment methods and saved
 * cards, and page 1 exists only while a method is selected and shows its details. The page-0
 * fragment reports picks to selectCarteAction and selectPaiementAction, which either forward them
 * to the listener or store selectedPaiement, bump selectionId and scroll to page 1. selectionId,
 * getItemId and containsItem together give each selection a fresh page-1 identity, so ViewPager2
 * drops the old detail fragment and creates a new one. Picks made while no listener is set are
 * dropped.
 */
package com.ixdavan.common.adapter.carte;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.ixdavan.common.fragments.compte.paiement.viewpager.SSCartePagerFragment;
import com.ixdavan.common.fragments.compte.paiement.viewpager.SSPaiementPagerFragment;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.utils.SSGeolocation;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSPaiementPagerAdapter extends FragmentStateAdapter {

    private final ViewPager2 viewPager;
    private SSPaiement selectedPaiement = null;
    /**
     * Identity of the current detail page; it starts at 1 and only grows, so it stays apart from
     * page 0's fixed id 0.
     */
    private long selectionId = 1;
    private final JSONArray cartesEnregistrees;
    private final HashMap<Integer, Boolean> restrictions;

    public interface OnPaiementPagerAdapterListener {

        public void selectPaiement(SSPaiementPagerAdapter paiementPagerAdapter, SSPaiement paiement);
        public void selectCarte(SSPaiementPagerAdapter paiementPagerAdapter, JSONObject carte, boolean hidePopupView);
        public void selectMarque(SSPaiementPagerAdapter paiementPagerAdapter, SSPaiement paiement, SSMarque marque);
        public void selectCash(SSPaiementPagerAdapter paiementPagerAdapter, SSPaiement paiement, double monnaie);
    }

    private OnPaiementPagerAdapterListener onPaiementPagerAdapterListener;

    // - CONSTRUCTOR
    public SSPaiementPagerAdapter(FragmentActivity fa, ViewPager2 viewPager,
                                  JSONArray cartesEnregistrees, HashMap<Integer, Boolean> restrictions) {

        super(fa);

        this.viewPager = viewPager;
        this.cartesEnregistrees = cartesEnregistrees;
        this.restrictions = restrictions;
    }

    public void setOnPaiementPagerAdapterListener(OnPaiementPagerAdapterListener onPaiementPagerAdapterListener) {

        this.onPaiementPagerAdapterListener = onPaiementPagerAdapterListener;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {

        if (position == 0) {

            SSPaiementPagerFragment paiementPagerFragment = new SSPaiementPagerFragment();
            paiementPagerFragment.setCartesEnregistrees(this.cartesEnregistrees);
            paiementPagerFragment.setRestrictions(this.restrictions);
            paiementPagerFragment.setOnPaiementPagerFragmentListener(new SSPaiementPagerFragment.OnPaiementPagerFragmentListener() {
                @Override
                public void selectCarte(SSPaiementPagerFragment paiementPagerFragment, JSONObject carte, boolean hidePopupView) {

                    SSPaiementPagerAdapter.this.selectCarteAction(carte, hidePopupView);
                }

                @Override
                public void selectPaiement(SSPaiementPagerFragment paiementPagerFragment, SSPaiement paiement) {

                    SSPaiementPagerAdapter.this.selectPaiementAction(paiement);
                }
            });

            return paiementPagerFragment;
        }
        else {

            SSCartePagerFragment cartePagerFragment = new SSCartePagerFragment();
            // The fragment receives the selection that is current at creation time; a later
            // selection reaches page 1 only through a new fragment created under a new id.
            cartePagerFragment.setSelectedPaiement(this.selectedPaiement);
            cartePagerFragment.setOnCartePagerAdapterListener(new SSCartePagerFragment.OnCartePagerAdapterListener() {

                @Override
                public void back(SSCartePagerFragment cartePagerFragment) {

                    // Scroll back first, then clear the selection 300 ms later unless another
                    // method was picked in the meantime. Page 1 is removed
                    // only after the animated move to page 0 has had time to run, because
                    // getItemCount drops to 1 once selectedPaiement is null.
                    SSPaiementPagerAdapter.this.viewPager.setCurrentItem(0, true);
                    final long selectionIdActuel = SSPaiementPagerAdapter.this.selectionId;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {

                        if (SSPaiementPagerAdapter.this.selectionId == selectionIdActuel) {

                            SSPaiementPagerAdapter.this.selectedPaiement = null;
                            SSPaiementPagerAdapter.this.notifyDataSetChanged();
                        }
                    }, 300);
                }

                @Override
                public void selectCash(SSCartePagerFragment cartePagerFragment, SSPaiement paiement, double monnaie) {

                    // Cash and brand picks from the detail page are only forwarded; the stored
                    // selection is left unchanged.
                    if (SSPaiementPagerAdapter.this.onPaiementPagerAdapterListener != null) {

                        SSPaiementPagerAdapter.this.onPaiementPagerAdapterListener.selectCash(SSPaiementPagerAdapter.this, SSPaiementPagerAdapter.this.selectedPaiement, monnaie);
                    }
                }

                @Override
                public void selectMarque(SSCartePagerFragment cartePagerFragment, SSPaiement paiement, SSMarque marque) {

                    if (SSPaiementPagerAdapter.this.onPaiementPagerAdapterListener != null) {

                        SSPaiementPagerAdapter.this.onPaiementPagerAdapterListener.selectMarque(SSPaiementPagerAdapter.this, paiement, marque);
                    }
                }
            });

            return cartePagerFragment;
        }
    }

    @Override
    public int getItemCount() {

        // One page while nothing is selected, and two once a method needs its detail page.
        return (this.selectedPaiement == null) ? 1:2;
    }

    @Override
    public long getItemId(int position) {

        // Page 1's id changes with each selection; for example, the first selection raises
        // selectionId from 1 to 2 and a second one raises it to 3, so the fragment created under
        // id 2 is no longer current.
        return (position == 0) ? 0 : this.selectionId;
    }

    @Override
    public boolean containsItem(long itemId) {

        // Page 0 is always kept; a detail id is kept only while a selection exists and only if it
        // equals the latest selectionId, so stale ids from earlier selections make ViewPager2
        // remove their fragments.
        return itemId == 0 || (this.selectedPaiement != null && itemId == this.selectionId);
    }

    private void selectCarteAction(JSONObject carte, boolean hidePopupView) {

        if (this.onPaiementPagerAdapterListener != null) {

            this.onPaiementPagerAdapterListener.selectCarte(this, carte, hidePopupView);
        }
    }

    private void selectPaiementAction(SSPaiement paiement) {

        // Cash on delivery opens the detail page unless SSGeolocation reports isVae; in that case
        // cash with zero change is reported and the method is selected at once. Ogone providers
        // always open the detail page, the three direct providers go straight to the listener, and
        // any other provider string has no effect.
        if (paiement.getProvider().contentEquals("CashOnDeliveryProvider")) {

            if (SSGeolocation.shared().isVae()) {

                if (this.onPaiementPagerAdapterListener != null) {

                    this.onPaiementPagerAdapterListener.selectCash(this, paiement, 0);
                    this.onPaiementPagerAdapterListener.selectPaiement(this, paiement);
                }
            }
            else {

                // The id is bumped before notifyDataSetChanged so the new page-1 item is seen as
                // different from any earlier one, and the animated scroll runs only after the page
                // exists.
                this.selectionId++;
                this.selectedPaiement = paiement;
                this.notifyDataSetChanged();
                this.viewPager.setCurrentItem(1, true);
            }
        }
        else if (paiement.getProvider().contentEquals("OgoneProvider") || paiement.getProvider().contentEquals("OgoneDirectProvider")) {

            this.selectionId++;
            this.selectedPaiement = paiement;
            this.notifyDataSetChanged();
            this.viewPager.setCurrentItem(1, true);
        }
        else if (paiement.getProvider().contentEquals("CBOnDeliveryProvider") || paiement.getProvider().contentEquals("PaytabsProvider") || paiement.getProvider().contentEquals("EdenredProvider")) {

            if (this.onPaiementPagerAdapterListener != null) {

                this.onPaiementPagerAdapterListener.selectPaiement(this, paiement);
            }
        }
    }
}
