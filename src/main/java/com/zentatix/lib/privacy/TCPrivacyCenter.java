package com.zentatix.lib.privacy;

import static com.zentatix.lib.privacy.TCPrivacyConstants.kTCIntentExtraCustomTitle;
import static com.zentatix.lib.privacy.TCPrivacyConstants.kTCPC_START_SCREEN;
import static com.zentatix.lib.privacy.TCPrivacyConstants.kTCStartWithPurposeScreen;
import static com.zentatix.lib.privacy.TCPrivacyConstants.kTCStartWithVendorScreen;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.zentatix.lib.core.TCLogger;
import com.zentatix.lib.privacy.models.json.iab.TCCategory;
import com.zentatix.lib.privacy.models.json.privacy.PrivacyJson;
import com.zentatix.lib.privacy.models.ui.TCConsentElement;

/**
 * Privacy center activity. Displays a privacy popin and manages the fragments.
 */
public class TCPrivacyCenter extends AppCompatActivity {

    /** Context. */
    Context appContext;

    /** Used to control id creation for that save button. */
    static final int kTCSAVE_BUTTON_ID = 1918237421;

    /** Privacy configuration json. */
    PrivacyJson privacyJSON;


    /**
     * Main privacy container.
     */
    private TCPrivacy mTCPrivacy;
    /**
     * Privacy center UI manager
     */
    private TCPrivacyUIManager uiManager;
    /**
     * Order matters here: the singleton and the UI manager must be set before the routing below,
     * which reads both. The layout must be set before any fragment transaction targets
     * R.id.fragment_container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mTCPrivacy = TCPrivacy.getInstance();
        this.uiManager = new TCPrivacyUIManager(this.getApplicationContext());
        // title
        String customTitle = this.getIntent().getStringExtra(kTCIntentExtraCustomTitle);
        if (customTitle != null) {
            this.getSupportActionBar().setTitle(customTitle);
        }
        setContentView(R.layout.tc_pc_privacy_center_layout);
        // The banner view stat is recorded on every onCreate, whatever screen is then shown.
        this.mTCPrivacy.statViewBanner();

        // In IAB mode the screen comes from the start-screen extra or the home popin. Otherwise
        // the legacy purposes/vendors flow is used.
        if (this.mTCPrivacy.enableIAB) {
            this.popChosenPrivacyFragment();
        } else {
            this.initAndPopNonIabPrivacyFragment();
        }
    }

    /**
     * Init variables for privacy.
     * Pop a legacy privacy center fragment.
     */
    private void initAndPopNonIabPrivacyFragment() {

        this.appContext = this.getApplicationContext();

        this.getSaveAndJSONs();

        // Without a configuration, this logs at level 6 and returns, so no fragment is added and
        // the container stays empty.
        if (this.privacyJSON == null) {
            TCLogger.getInstance().logMessage("Error loading PCM configuration", 6);
            return;
        }

        Bundle extras = getIntent().getExtras();

        // The privacy center view is counted once, before the start screen is picked.
        this.mTCPrivacy.statViewPrivacyCenter();
        if (extras != null && extras.getString(kTCPC_START_SCREEN) != null) {
            // The vendor screen is used only when it is requested and custom vendors exist. Any
            // other value, including the purpose screen, falls back to purposes.
            if (extras.getString(kTCPC_START_SCREEN).equals(kTCStartWithVendorScreen) && this.privacyJSON.getCustomVendors() != null) {
                popVendorsFragment();  //only start with vendors if custom vendor present
            }
            else {
                popPurposesFragment();  //default is purposes
            }

        } else {
            popPurposesFragment();
        }
    }

    /**
     * Pop an IAB compatible viewController.
     */
    private void popChosenPrivacyFragment() {
        // A start-screen extra opens that layer directly and does not create a home fragment. Back
        // then returns home only if the UI manager already holds one.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString(kTCPC_START_SCREEN) != null) {
            String startingLayer = extras.getString(kTCPC_START_SCREEN);

            //here, we show the expected pcm screen
            this.mTCPrivacy.statViewPrivacyCenter();
            switch (startingLayer) {
                case kTCStartWithVendorScreen:
                    popVendorsFragment();
                    break;
                case kTCStartWithPurposeScreen:
                    popPurposesFragment();
                default:
                    break;
            }
        } else {
            //here we keep the home screen as usual
            this.uiManager.mHomeFragment = new TCPopUpFragment(); //generate a fresh one
            // This is the first display, so there is no slide animation.
            this.popHomeFragment(false);
        }
    }

    /**
     * Override back button to
     * 1. Return to previous 1st layer (pop/child)
     * 2. Close activity if any other layer.
     */
    @Override
    public void onBackPressed() {
        // The flag is read from the singleton on each press. When it is set, back is swallowed
        // everywhere, including in detail screens.
        TCPrivacy privacy = TCPrivacy.getInstance();
        if (privacy.deactivateBackButton) {
            return; //do nothing
        }

        if (this.mTCPrivacy.enableIAB) {
            this.onIabBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Behavior on iab back button.
     */
    private void onIabBackPressed() {
        //back button managed if on first level
        if ((this.getManagePurposesFragment().isVisible() || this.getManageVendorsFragment().isVisible()) && this.uiManager.mHomeFragment != null) {
            // Purposes and vendors replace home without a back stack entry, so back is rebuilt
            // here as a reverse slide to home. Other screens use the back stack or close the
            // activity.
            this.popHomeFragment(true);
        } else {
            //pressed back in child screen
            super.onBackPressed();
        }
    }

    /**
     * Function that shows vendors fragment, without any category filter.
     */
    public void popVendorsFragment() {
        // The filter is cleared before the isAdded check, so an already visible vendor list also
        // drops any category filter.
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        TCVendorsFragment fragment = this.getManageVendorsFragment();
        fragment.setFilterCategory(null); //no filtering here
        if (fragment.isAdded()) return; //already added
        // The vendor screen stat is counted only when a transaction is actually made.
        this.mTCPrivacy.statShowVendorScreen();
        // The slide animation is used only when leaving a visible home screen. The replace is not
        // on the back stack, so back is handled by onIabBackPressed.
        if (this.uiManager.mHomeFragment != null && this.uiManager.mHomeFragment.isVisible()) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                            R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        } else {
            /*
              No transition compared to init pure native
             */
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    /**
     * Pop the related fragment by showing only vendors that relate to the line.
     * @param setFilterCategory The category you want to filter the vendor list from.
     */
    public void popRelatedVendorFragmentTo(TCCategory setFilterCategory) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        TCVendorsFragment fragment = this.getManageVendorsFragment();
        // The filter is applied even when the fragment is already added, so the visible list
        // switches category in place.
        fragment.setFilterCategory(setFilterCategory);
        if (fragment.isAdded()) return; //already added
        this.mTCPrivacy.statShowVendorScreen();
        if (this.uiManager.mHomeFragment != null && this.uiManager.mHomeFragment.isVisible()) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                            R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        } else {
            /*
              No transition compared to init pure native
             */
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    /**
     * Specific function that only shows purposes
     */
    public void popPurposesFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        TCPurposesFragment fragment = this.getManagePurposesFragment();
        // Same rule as the vendor screen: replace without a back stack entry, animated only from a
        // visible home.
        if (fragment.isAdded()) return; //already added
        if (this.uiManager.mHomeFragment != null && this.uiManager.mHomeFragment.isVisible()) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                            R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        } else {
            /*
              No transition compared to init pure native
             */
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    /**
     * Shows the home fragment, with a back transition if requested.
     */
    private void popHomeFragment(boolean backButton) {
        //add transition
        if (backButton) {
            // The animations mirror the forward ones, so home enters from the left when going
            // back.
            this.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fragment_container, this.uiManager.mHomeFragment)
                    .commit();
        } else {
            /*
              No transition compared to init pure native
             */
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, this.uiManager.mHomeFragment)
                    .commit();
        }
    }

    /**
     * Generic functions to pop purposes details.
     */
    public void popPurposeDetailsFragment(TCConsentElement cElement) {
        // Details are pushed on the back stack, so system back restores the list they replaced.
        TCPurposesDetailsFragment fragment = this.generatePurposeDetailsFragment(cElement);
        if (fragment.isAdded()) return; //already added
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Returns the manage purpose fragment, creating it if needed.
     * @return Manage purpose fragment.
     */
    private TCPurposesFragment getManagePurposesFragment() {
        // This is cached in the UI manager, so the same instance is reused across screen switches
        // within this activity.
        if (this.uiManager.mManagePurposesFragment == null) {
            this.uiManager.mManagePurposesFragment = new TCPurposesFragment();
        }
        return this.uiManager.mManagePurposesFragment;
    }

    /**
     * Returns the manage vendors fragment, creating it if needed.
     * @return Manage vendors fragment.
     */
    TCVendorsFragment getManageVendorsFragment() {
        // This is package-visible and cached like the purposes fragment. Callers get the instance
        // whose filter popVendorsFragment and popRelatedVendorFragmentTo set.
        if (this.uiManager.mManageVendorsFragment == null) {
            this.uiManager.mManageVendorsFragment = new TCVendorsFragment();
        }
        return this.uiManager.mManageVendorsFragment;
    }

    /**
     * Returns the manage purpose details fragment for the clicked item.
     * Passing the consent element to the purpose details fragment.
     * @param cElement Consent element for the line.
     * @return Details fragment for the line.
     */
    private TCPurposesDetailsFragment generatePurposeDetailsFragment(TCConsentElement cElement) {
        // A new fragment is built per clicked line, so each one holds only its own consent
        // element.
        TCPurposesDetailsFragment mPurposeDetailsFragment = new TCPurposesDetailsFragment();
        mPurposeDetailsFragment.setConsentItem(cElement);
        return mPurposeDetailsFragment;
    }

    /**
     * Loads the privacy JSON from the UI manager.
     */
    void getSaveAndJSONs() {
        // This may be null; initAndPopNonIabPrivacyFragment checks for that before showing
        // anything.
        this.privacyJSON = this.uiManager.getPrivacyJson();
    }

    public TCPrivacyUIManager getUiManager() {
        return uiManager;
    }
}
