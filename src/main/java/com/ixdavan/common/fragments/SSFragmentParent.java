package com.ixdavan.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.activities.SSActivity;

import dev.b3nedikt.restring.Restring;
import dev.b3nedikt.viewpump.ViewPump;
import dev.b3nedikt.viewpump.ViewPumpContextWrapper;

import java.io.Serializable;

/**
 * Controleur parent par défaut pour les fenetres dans Tabbar
 */
public abstract class SSFragmentParent extends Fragment implements Serializable {

    /**
     * Not saved across recreation; only parentTag survives, through the "parent" bundle key.
     */
    private SSFragmentParent parent; // contrôleur parent
    private String parentTag;
    protected BaseActivity activity; // accès au controleur parent

    /**
     * crée de la vue
     * @param inflater layout inflater
     * @param container container
     * @param savedInstanceState bundle optionnel
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(getViewLayout(), container, false);
    }

    /**
     * initialisation du fragment
     * @param savedInstanceState
     */
    public abstract void construct(Bundle savedInstanceState);

    /**
     * Indique si ce fragment enregistre les events envoyés depuis l'activité (BaseActivity::postEvent)
     * par défaut ces événements ne sont pas reçus
     */
    protected boolean isRegisterEvent() {
        return false;
    }

    /**
     * Identifiant du fragment parent
     */
    public String getParentTag() {
        if (parentTag != null) {
            return parentTag;
        }
        // Needs parentTag or parent to be set; with both null this throws NullPointerException.
        return parent.getClass().getName();
    }

    /**
     * Définit le controleur parent
     * @param parent
     */
    public void setParent(SSFragmentParent parent) {
        this.parent = parent;
    }

    /**
     * Obtient le parent
     * Nécessite d'accéder à l'activité
     * @param context
     */
    public SSFragmentParent getParent(SSActivity context) {
        // After recreation parent is null, so this lookup only finds a parent that was added under
        // the tag saved in the bundle.
        if ( parent != null) {
            return parent;
        }
        // recherche dans le fragment manager
        return (SSFragmentParent) context.getSupportFragmentManager().findFragmentByTag(parentTag);
    }

    /**
     * mémorise l'activity parente
     * Utile pour accéder à la navigation bar
     * @param context parent activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a BaseActivity or this cast throws.
        activity = (BaseActivity)context;
    }

    /**
     * propriété indique que ce controleur est une fenetre modale
     * @return true si cette fenetre est une modale
     */
    public boolean isModale() {
        return false;
    }

    /**
     * met à jour la barre de navigation
     */
    @Override
    public void onResume() {
        super.onResume();
        // The navigation bar belongs to the activity, so each fragment resets its title and
        // buttons when it becomes visible.
        setTitleNavigationBar();
        setBackNavBar();
        //Définit le context ViewPump
        ViewPump.setOverwriteContext(Restring.wrapContext(requireContext()));

    }

    private void setBackNavBar() {
        // Children get a back arrow, and modal children also get a close button.
        if ( isChildren() ){
            activity.getNavigationBar().showBack(true);
            if ( isModale() ) {
                activity.getNavigationBar().showClose();
            } else {
                activity.getNavigationBar().hideClose();
            }
        } else {
            activity.getNavigationBar().showBack(false);
        }
    }

    /**
     * met à jour le titre de la barre de navigation
     */
    private void setTitleNavigationBar() {
        if (!isModale()) {
            activity.getNavigationBar().setTitle(getNavigationBarTitle());
        }
    }

    /**
     * restaure le parent et initialise le fragment
     * @param savedInstanceState bundle de restauration
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if ( savedInstanceState != null) {
            // Restored before construct so that subclasses can already call getParent there.
            parentTag = savedInstanceState.getString("parent");
        }
        construct(savedInstanceState);
    }

    /**
     * Sauvegarde le parent si celui ci existe
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isChildren()) {
            if (parent != null) {
                // When both are set, parentTag is written last and replaces the class name under
                // the same key.
                outState.putString("parent", parent.getClass().getName());
            }
            if (parentTag != null) {
                outState.putString("parent", parentTag);
            }
        }
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        // Inflated views go through Restring and ViewPump so that their strings can be replaced at
        // runtime.
        return (LayoutInflater) ViewPumpContextWrapper.wrap(Restring.wrapContext(requireContext()))
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * titre de la navigation bar
     * @return libellé
     */
    protected abstract String getNavigationBarTitle();

    /**
     * identifiant de layout
     */
    protected abstract int getViewLayout();

    /**
     * indique si ce controller est un enfant de Navigation dans une tabbar
     * les enfants de navigation ont une flêche de retour dans la barre de navigation
     */
    public abstract boolean isChildren();

}
