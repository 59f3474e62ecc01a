/*
 * Hosts the first step of payment selection: it builds one payment-choice view from the saved
 * cards and restriction flags that were injected beforehand. The view's two events, picking a
 * payment method or picking a saved card, are relayed unchanged to a host listener, with this
 * fragment added as the source. The cards and restrictions are read only when construct runs, so
 * both setters must be called before the view is built.
 */
package com.ixdavan.common.fragments.compte.paiement.viewpager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.view.carte.panier.SSPaiementView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSPaiementPagerFragment extends SSFragmentParent {

    public interface OnPaiementPagerFragmentListener {
        void selectPaiement(SSPaiementPagerFragment fragment, SSPaiement paiement);
        /**
         * The direct flag from the view is passed through untouched.
         */
        void selectCarte(SSPaiementPagerFragment fragment, JSONObject carte, boolean direct);
    }

    private OnPaiementPagerFragmentListener onPaiementPagerFragmentListener;

    /**
     * May be null when no setter was called; it is handed to the view as is.
     */
    private JSONArray cartesEnregistrees;
    /**
     * Integer-keyed boolean flags handed straight to the payment view; this fragment never reads
     * them itself.
     */
    private HashMap<Integer, Boolean> restrictions;

    public SSPaiementPagerFragment() {}

    public void setCartesEnregistrees(JSONArray cartesEnregistrees) {
        this.cartesEnregistrees = cartesEnregistrees;
    }

    public void setRestrictions(HashMap<Integer, Boolean> restrictions) {
        this.restrictions = restrictions;
    }

    public void setOnPaiementPagerFragmentListener(OnPaiementPagerFragmentListener onPaiementPagerFragmentListener) {
        this.onPaiementPagerFragmentListener = onPaiementPagerFragmentListener;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_pager_paiement;
    }

    @Override
    protected String getNavigationBarTitle() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(this.getViewLayout(), container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Nothing is built when the view has not been inflated.
        if(this.getView() == null) return;

        LinearLayout paiementPageContentLayout = this.getView().findViewById(R.id.paiementPagerContentLayout);
        // Cards and restrictions are captured here, so later setter calls do not reach the view
        // already created.
        SSPaiementView paiementView = new SSPaiementView(this.activity, this.cartesEnregistrees, this.restrictions);
        LinearLayout.LayoutParams paiementViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        paiementView.setLayoutParams(paiementViewLayoutParams);
        paiementView.setOnPaiementViewListener(new SSPaiementView.OnPaiementViewListener() {
            @Override
            public void selectPaiement(SSPaiementView paiementView, SSPaiement paiement) {
                // Events that arrive while no listener is set are dropped.
                if(onPaiementPagerFragmentListener != null) onPaiementPagerFragmentListener.selectPaiement(SSPaiementPagerFragment.this, paiement);
            }

            @Override
            public void selectCarte(SSPaiementView paiementView, JSONObject carte, boolean direct) {
                if(onPaiementPagerFragmentListener != null) onPaiementPagerFragmentListener.selectCarte(SSPaiementPagerFragment.this, carte, direct);
            }
        });
        paiementPageContentLayout.addView(paiementView);
    }

}
