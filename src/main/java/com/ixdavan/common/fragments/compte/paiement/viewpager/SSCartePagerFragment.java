/*
 * Builds the second step of payment selection: depending on the provider name of the chosen
 * payment, it places either a cash-change view or a card-brand view into the page. Callers inject
 * the payment and a listener through setters before the page is built. construct then wraps the
 * listener of the created view so that each user action is passed up with this fragment as the
 * source. For a null payment, a null provider or any other provider name, construct adds no view
 * and the page stays empty.
 */
package com.ixdavan.common.fragments.compte.paiement.viewpager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.view.carte.panier.SSCarteView;
import com.ixdavan.common.view.carte.panier.SSMonnaieView;

public class SSCartePagerFragment extends SSFragmentParent {


    /**
     * Read only when construct runs, so it must be set before the view is built; changing it
     * afterwards does not rebuild the content.
     */
    private SSPaiement selectedPaiement;

    /**
     * Host callback: selectMarque reports a card brand, selectCash reports a change amount (0 when
     * none is needed) and back asks to return to the previous step.
     */
    public interface OnCartePagerAdapterListener {

        void selectMarque(SSCartePagerFragment fragment, SSPaiement paiement, SSMarque marque);

        void selectCash(SSCartePagerFragment fragment, SSPaiement paiement, double monnaie);

        void back(SSCartePagerFragment fragment);

    }

    /**
     * May stay null; every forwarding callback checks it and silently drops the event in that
     * case. The field is read when the event fires, not when the view is created, so a listener
     * set later still receives events.
     */
    private OnCartePagerAdapterListener onCartePagerAdapterListener;

    public SSCartePagerFragment() {
        super();
    }

    public void setSelectedPaiement(SSPaiement selectedPaiement) {
        this.selectedPaiement = selectedPaiement;
    }

    public void setOnCartePagerAdapterListener(OnCartePagerAdapterListener onCartePagerAdapterListener) {
        this.onCartePagerAdapterListener = onCartePagerAdapterListener;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_pager_carte;
    }

    @Override
    protected String getNavigationBarTitle() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Attach is false because the pager container adds the returned view itself.
        return inflater.inflate(this.getViewLayout(), container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Without an inflated view there is nowhere to add content, so nothing is built.
        if(this.getView() == null) return;

        LinearLayout cartePagerContentLayout = this.getView().findViewById(R.id.cartePagerContentLayout);

        // The provider string is compared exactly: "CashOnDeliveryProvider" selects the change
        // view, "OgoneProvider" selects the card view, and any other value adds nothing.
        if (this.selectedPaiement != null && this.selectedPaiement.getProvider() != null && this.selectedPaiement.getProvider().contentEquals("CashOnDeliveryProvider")) {
            SSMonnaieView monnaieView = new SSMonnaieView(activity, this.selectedPaiement);
            RelativeLayout.LayoutParams monnaieViewLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, which turns the bottom-alignment rule on.
            monnaieViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            monnaieView.setLayoutParams(monnaieViewLayoutParams);
            monnaieView.setOnMonnaieViewListener(new SSMonnaieView.OnMonnaieViewListener() {
                @Override
                public void back(SSMonnaieView monnaieView) {
                    if (onCartePagerAdapterListener != null)
                        onCartePagerAdapterListener.back(SSCartePagerFragment.this);
                }

                @Override
                public void noMonnaie(SSMonnaieView monnaieView) {
                    // No change needed, so the fragment's own selected payment is reported with an
                    // amount of 0.
                    if (onCartePagerAdapterListener != null)
                        onCartePagerAdapterListener.selectCash(SSCartePagerFragment.this, selectedPaiement, 0);
                }

                @Override
                public void valider(SSMonnaieView monnaieView, double monnaie, SSPaiement paiement) {
                    // Unlike noMonnaie, this forwards the payment object handed back by the view
                    // together with the amount entered.
                    if (onCartePagerAdapterListener != null)
                        onCartePagerAdapterListener.selectCash(SSCartePagerFragment.this, paiement, monnaie);
                }
            });
            cartePagerContentLayout.addView(monnaieView);
        } else if(this.selectedPaiement != null && this.selectedPaiement.getProvider() != null && this.selectedPaiement.getProvider().contentEquals("OgoneProvider")) {
            SSCarteView carteView = new SSCarteView(activity, this.selectedPaiement);
            RelativeLayout.LayoutParams carteViewLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Same bottom alignment as the cash branch; -1 means the rule is on.
            carteViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            carteView.setLayoutParams(carteViewLayoutParams);
            carteView.setOnCarteViewListener(new SSCarteView.OnCarteViewListener() {
                @Override
                public void back(SSCarteView carteView) {
                    if (onCartePagerAdapterListener != null)
                        onCartePagerAdapterListener.back(SSCartePagerFragment.this);
                }

                @Override
                public void selectMarque(SSCarteView carteView, SSPaiement paiement, SSMarque marque) {
                    if (onCartePagerAdapterListener != null)
                        onCartePagerAdapterListener.selectMarque(SSCartePagerFragment.this, paiement, marque);
                }
            });
            cartePagerContentLayout.addView(carteView);
        }
    }

}
