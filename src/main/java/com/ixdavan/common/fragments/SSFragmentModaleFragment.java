package com.ixdavan.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.ixdavan.common.R;
import com.ixdavan.common.view.navigationbar.SSNavigationBarView;

import dev.b3nedikt.restring.Restring;
import dev.b3nedikt.viewpump.ViewPump;
import dev.b3nedikt.viewpump.ViewPumpContextWrapper;

/**
 * fragment abstrait qui contient une navigation bar Ixdavan
 */
public abstract class SSFragmentModaleFragment extends SSFragmentParent{

    protected SSNavigationBarView navigationBarModale;

    /**
     * The parent's onCreateView inflates this, so subclasses supply their layout through
     * getModaleViewLayout.
     */
    protected int getViewLayout() {
        return getModaleViewLayout();
    }

    /**
     * titre affiché dans la navigation bar
     */
    protected abstract String getModaleTitle();

    /**
     * layout de la vue à afficher
     */
    protected abstract int getModaleViewLayout();

    /**
     * titre du Tabbar lorsqu'on entre dans ce controleur
     */
    protected String getNavigationBarTitle() {
        // The parent never shows this value, because it leaves the activity title alone for modal
        // fragments.
        return "";
    }

    /**
     * initialisation du fragment
     * @param savedInstanceState
     */
    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) {
            return;
        }
        // identifie la navigation bar
        navigationBarModale = getView().findViewById(R.id.navigationBarModale);
        // A layout without navigationBarModale gets no close button and no title.
        if ( navigationBarModale != null) {
            // paramètre la barre de navigation personnalisée
            navigationBarModale.showClose();
            navigationBarModale.setTitle(getModaleTitle());
            navigationBarModale.showModaleBack(false);
        }
    }

    /**
     * Indique que cette fragment est une fenetre modale
     */
    @Override
    public boolean isModale() {
        // Makes the parent show the activity's close button and leave the activity title
        // unchanged.
        return true;
    }

    /**
     * Définit le context ViewPump à la reprise du fragment
     */
    @Override
    public void onResume() {
        super.onResume();
        ViewPump.setOverwriteContext(Restring.wrapContext(requireContext()));
    }

    /**
     * Fournit un inflater utilisant le context ViewPump
     * @param savedInstanceState
     */
    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return (LayoutInflater) ViewPumpContextWrapper.wrap(Restring.wrapContext(requireContext()))
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

}
